package com.daldevan.pad;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name           = 2131623964;
        public static int tagline            = 2131624097;
        public static int status_idle        = 2131624096;
        public static int status_connecting  = 2131624095;
        public static int status_connected   = 2131624094;
        public static int reconnect_failed   = 2131624089;
        public static int pairing_revoked    = 2131624079;
        public static int negotiation_app_outdated     = 2131624073;
        public static int negotiation_desktop_outdated = 2131624074;
        public static int scan_connect       = 2131624090;
        public static int manual_connect_button = 2131624069;
        public static int disconnect         = 2131624001;
        public static int cal_instruction    = 2131623970;
        public static int cal_progress       = 2131623971;
        public static int cal_dir_portrait           = 2131623967;
        public static int cal_dir_reverse_landscape  = 2131623969;
        public static int cal_dir_landscape          = 2131623966;
        public static int cal_dir_prompt             = 2131623968;
        public static int scan_prompt        = 2131624091;
        public static int invalid_qr         = 2131624037;
        public static int invalid_manual     = 2131624036;
        public static int manual_title       = 2131624072;
        public static int manual_message     = 2131624071;
        public static int manual_hint        = 2131624070;
        public static int manual_connect     = 2131624068;
        public static int grant              = 2131624033;
        public static int granted            = 2131624034;
        public static int intro              = 2131624035;
        public static int perm_camera_title  = 2131624081;
        public static int perm_camera_body   = 2131624080;
        public static int perm_notify_title  = 2131624083;
        public static int perm_notify_body   = 2131624082;
        public static int perm_overlay_title = 2131624085;
        public static int perm_overlay_body  = 2131624084;
        public static int notif_channel      = 2131624075;
        public static int notif_title        = 2131624077;
        public static int notif_text         = 2131624076;
        public static int raw_test_instruction = 2131624088;
        public static int raw_test_dir_prompt  = 2131624087;

        public static int usb_upload_title                  = 2131624113;
        public static int usb_upload_compressing            = 2131624105;
        public static int usb_upload_progress               = 2131624110;
        public static int usb_upload_done                   = 2131624106;
        public static int usb_upload_failed                 = 2131624107;
        public static int usb_upload_no_response            = 2131624109;
        public static int usb_upload_unreadable             = 2131624114;
        public static int usb_upload_no_link                = 2131624108;
        public static int usb_upload_slow_hint              = 2131624112;
        public static int usb_upload_cancel                 = 2131624103;
        public static int usb_upload_cancelled              = 2131624104;
        public static int usb_upload_retry                  = 2131624111;
        public static int overlay_required_for_link         = 2131624078;

        public static int live_stream_title                 = 2131624067;
        public static int live_stream_body                  = 2131624066;

        public static int keepalive_title                   = 2131624052;
        public static int keepalive_option_off              = 2131624047;
        public static int keepalive_option_ball             = 2131624045;
        public static int keepalive_option_pixel            = 2131624048;
        public static int keepalive_option_corners          = 2131624046;
        public static int keepalive_detected                = 2131624040;
        public static int keepalive_brand_harmony           = 2131624039;
        public static int keepalive_brand_android           = 2131624038;
        public static int keepalive_strength_none           = 2131624049;
        public static int keepalive_strength_weak           = 2131624051;
        public static int keepalive_strength_strong         = 2131624050;
        public static int keepalive_off_confirm_title       = 2131624044;
        public static int keepalive_off_confirm_body        = 2131624041;
        public static int keepalive_off_confirm_ok          = 2131624043;
        public static int keepalive_off_confirm_cancel      = 2131624042;

        public static int language_title                    = 2131624056;
        public static int language_button                   = 2131624053;
        public static int language_chinese                  = 2131624054;
        public static int language_english                  = 2131624055;

        public static int free_test_description_hint        = 2131624010;
        public static int free_test_upload                  = 2131624024;
        public static int free_test_skip                    = 2131624023;
        public static int free_test_feedback_title          = 2131624012;
        public static int free_test_uploading               = 2131624027;
        public static int free_test_uploaded                = 2131624026;
        public static int free_test_upload_failed           = 2131624025;
        public static int free_test_need_connect            = 2131624014;
        public static int free_test_requesting              = 2131624021;
        public static int free_test_pc_offline              = 2131624015;
        public static int free_test_reject_busy             = 2131624017;
        public static int free_test_reject_no_touch_hid     = 2131624019;
        public static int free_test_reject_mapping_not_running = 2131624018;
        public static int free_test_reject_timeout          = 2131624020;
        public static int upload_done                       = 2131624099;
        public static int upload_failed                     = 2131624100;
        public static int upload_uploading                  = 2131624102;
        public static int upload_button                     = 2131624098;
        public static int upload_need_pairing               = 2131624101;
        public static int exit_button                      = 2131624002;
        public static int free_test_button                  = 2131624003;
        public static int free_test_cat_position            = 2131624008;
        public static int free_test_cat_game_only           = 2131624004;
        public static int free_test_cat_orientation         = 2131624006;
        public static int free_test_cat_other               = 2131624007;
        public static int free_test_cat_no_response         = 2131624005;
        public static int free_test_privacy                 = 2131624016;
        public static int free_test_close                   = 2131624009;
        public static int free_test_exit                    = 2131624011;
        public static int free_test_hint                    = 2131624013;
        public static int free_test_rotate                  = 2131624022;

        public static int cursor_size_title                    = 2131623998;
        public static int cursor_size_value                    = 2131623999;
        public static int cursor_size_body                     = 2131623997;

        // Firebase / google-services.json identifiers.
        public static int gcm_defaultSenderId                = 2131624028;
        public static int google_api_key                     = 2131624029;
        public static int google_app_id                      = 2131624030;
        public static int google_crash_reporting_api_key     = 2131624031;
        public static int google_storage_bucket              = 2131624032;
        public static int project_id                         = 2131624086;
    }
    public static final class drawable {
        private drawable() {}
        public static int cursor_normal = 2131165291;
        public static int cursor_clicked = 2131165290;
    }
    public static final class id {
        private id() {}
        public static int appTitle              = 2131230783;
        public static int statusText            = 2131230893;
        public static int scanButton            = 2131230866;
        public static int manualButton          = 2131230846;
        public static int disconnectButton      = 2131230808;
        public static int permList              = 2131230859;
        public static int languageButton        = 2131230838;
        public static int keepaliveCard         = 2131230831;
        public static int keepaliveModeGroup    = 2131230835;
        public static int keepaliveModeOff      = 2131230836;
        public static int keepaliveModeBall     = 2131230833;
        public static int keepaliveModePixel    = 2131230837;
        public static int keepaliveModeCorners  = 2131230834;
        public static int keepaliveDetected     = 2131230832;
        public static int liveStreamCard        = 2131230844;
        public static int liveStreamSwitch      = 2131230845;

        public static int uploadButton          = 2131230924;
        public static int freeTestButton        = 2131230819;
        public static int exitButton            = 2131230812;

        public static int cursorSizePreview     = 2131230798;
        public static int cursorSizeSlider      = 2131230799;
        public static int cursorSizeValue       = 2131230800;

        public static int tag_live_stream_helper = 2131230901;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_monochrome = 2131492867;
    }
    public static final class xml {
        private xml() {}
        public static int accessory_filter = 2131820544;
        public static int device_filter    = 2131820545;
    }
    public static final class style {
        private style() {}
        public static int Theme_K2Pad = 2131689738;
    }
}
