package com.daldevan.pad.usb

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.daldevan.pad.link.CursorLinkService

/** AOA accessory attach shim. AOA bulk is retired; attaching only wakes the LAN reconnect. */
class UsbAccessoryAttachActivity : Activity() {
    /**
     * Shows nothing. Its only effect is to nudge the LAN reconnect, and then it finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "USB accessory attached → wake LAN reconnect (AOA bulk retired)")
        CursorLinkService.wakeLanReconnect(this)
        finish()
    }

    companion object {
        private const val TAG = "UsbAttach"
    }
}
