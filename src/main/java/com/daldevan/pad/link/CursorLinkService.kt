/*
 * Runs as a foreground service that owns both link routes and picks the active one through
 * currentLink: an open ESP32 USB connection wins, else an open LAN socket. Connect, reconnect and
 * close handling is posted to one link thread; messages arrive on each connection's reader thread
 * and overlay work runs on the main thread. The companion object is the app-wide surface: it holds
 * the running instance, the status and the in-flight BlobSender, starts the service with action
 * intents, and stores the pairing in shared preferences. Status reaches the UI only through
 * publishStatus, which always hops to the main looper.
 */
package com.daldevan.pad.link

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.daldevan.pad.BuildConfig
import com.daldevan.pad.MainActivity
import com.daldevan.pad.R
import com.daldevan.pad.calibration.CalibrationActivity
import com.daldevan.pad.calibration.DisplayTopology
import com.daldevan.pad.livestream.CaptureExclusion
import com.daldevan.pad.overlay.BallView
import com.daldevan.pad.overlay.Corner
import com.daldevan.pad.overlay.CornerMaskView
import com.daldevan.pad.overlay.KeepAliveSettings
import com.daldevan.pad.usb.BlobSender
import com.daldevan.pad.usb.Esp32VendorConnection
import com.daldevan.pad.usb.LinkMsg
import com.daldevan.pad.usb.UsbDataLink
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.json.JSONObject

/**
 * Foreground service that keeps the link to the desktop: the ESP32 USB bridge while it is open,
 * else the LAN connection to the paired HOST:PORT, reconnecting with [ReconnectBackoff]. It answers
 * the desktop's text messages, feeds blob acks to the running [BlobSender] and hosts the
 * keep-alive overlay.
 */
class CursorLinkService : Service() {

    /** Connects, reconnects and sends; a single thread, so the link state below needs no lock. */
    private val io = Executors.newSingleThreadScheduledExecutor { Thread(it, "k2pad-link") }
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private val wakeReceiver = LanWakeReceiver()

    /**
     * Volatile because currentLink reads both routes from other threads, such as the upload thread
     * and the reader threads.
     */
    @Volatile private var lan: LanConnection? = null
    @Volatile private var esp32: Esp32VendorConnection? = null
    /**
     * Set first in onDestroy and checked on the link thread, so connects and retries that finish
     * late do not carry on.
     */
    @Volatile private var stopped = false
    /**
     * Count of consecutive failed LAN connects, fed to ReconnectBackoff; reset on success and on
     * every wake.
     */
    private var attempt = 0
    /**
     * The scheduled retry, cancelled by wakeLan so a wake connects at once instead of also leaving
     * an older retry queued.
     */
    private var pendingConnect: ScheduledFuture<*>? = null
    /**
     * Pre-incremented for each topology request, so the first snapshot carries epoch 1.
     */
    private var topologyEpoch = 0L

    /**
     * Overlay windows currently added to the window manager; touched only on the main thread.
     */
    private val overlays = mutableListOf<View>()
    /**
     * The mode whose windows are shown; refreshOverlay compares the wanted mode with it.
     */
    private var shownMode = KeepAliveSettings.MODE_OFF

    /** The ESP32 route while it is open, else the LAN route while it is connected. */
    val currentLink: UsbDataLink? get() = esp32?.takeIf { it.isOpen } ?: lan?.takeIf { it.isOpen }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Lets companion calls such as currentLink and refreshOverlay reach this instance.
        running = this
        val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on; tapping the
        // notification opens the main screen.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // The companion starts this service with startForegroundService, after which the system
        // expects startForeground within a few seconds, so it is called in onCreate.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // Android 8+ delivers ACTION_POWER_CONNECTED only to receivers registered at run time.
        ContextCompat.registerReceiver(
            this, wakeReceiver, IntentFilter(Intent.ACTION_POWER_CONNECTED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Shows the saved keep-alive mode as soon as the service exists.
        refreshOverlay()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only an intent carrying the USB-attach action and a device opens the ESP32 route. A wake
        // intent, or the null intent of a sticky restart, wakes the LAN route instead.
        val device = intent?.takeIf { it.action == ACTION_USB_DEVICE_ATTACHED }
            ?.let { IntentCompat.getParcelableExtra(it, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) }
        if (device != null) post { openEsp32(device) } else post { wakeLan() }
        return START_STICKY
    }

    override fun onDestroy() {
        // Set before anything is torn down, so link-thread work already running sees it.
        stopped = true
        running = null
        unregisterReceiver(wakeReceiver)
        hideOverlay()
        // shutdownNow drops queued tasks, including a scheduled reconnect; later posts are
        // swallowed by post's runCatching.
        io.shutdownNow()
        lan?.close()
        esp32?.close()
        // Published last so the UI shows idle once the routes are closed.
        publishStatus(R.string.status_idle)
        super.onDestroy()
    }

    /** Runs [block] on the link thread; dropped once the service is gone. */
    private fun post(block: () -> Unit) {
        // execute throws RejectedExecutionException once the executor is shut down; runCatching
        // turns that into a silent drop.
        runCatching { io.execute(block) }
    }

    //region ── Routes (link thread)
    private fun wakeLan() {
        // Resets the backoff and cancels any pending retry. An open connection is kept only when
        // it already matches the saved pairing, e.g. when the same HOST:PORT is scanned again.
        attempt = 0
        pendingConnect?.cancel(false)
        val open = lan?.takeIf { it.isOpen }
        if (open != null && pairing(this) == open.host to open.port) return updateStatus()
        // Cleared before closing, so onLanClosed's identity check ignores the old connection's
        // close callback instead of scheduling a retry.
        lan = null
        open?.close()
        connectLan()
    }

    private fun connectLan() {
        // Without a pairing, nothing is tried and the status falls back to idle.
        val (host, port) = pairing(this) ?: return updateStatus()
        updateStatus()
        // The close callback comes from the reader thread and is posted back to the link thread,
        // where lan may be changed.
        val conn = LanConnection(host, port, ::onLinkMessage) { closed -> post { onLanClosed(closed) } }
        // open blocks the link thread for up to the connect timeout, so posted work waits behind
        // it.
        if (conn.open()) {
            lan = conn
            // A connect that ends after onDestroy (shutdownNow does not interrupt it) must not outlive the service.
            if (stopped) return conn.close()
            attempt = 0
            updateStatus()
        } else {
            scheduleReconnect()
        }
    }

    private fun scheduleReconnect() {
        if (stopped) return
        // attempt++ passes the current count and then increments, so the first retry uses attempt
        // 0 and the log shows 1; the jitter is drawn from -20 to 20.
        val delay = ReconnectBackoff.delayMs(attempt++, Random.nextInt(-20, 21))
        Log.i(TAG, "LAN reconnect in $delay ms (attempt $attempt)")
        // schedule throws after shutdown; the failure is turned into null and no retry is kept.
        pendingConnect = runCatching { io.schedule({ connectLan() }, delay, TimeUnit.MILLISECONDS) }.getOrNull()
        updateStatus()
    }

    private fun onLanClosed(closed: UsbDataLink) {
        // A close from a connection that has already been replaced is ignored.
        if (lan !== closed) return
        lan = null
        scheduleReconnect()
    }

    private fun openEsp32(device: UsbDevice) {
        val old = esp32
        // The same device, by device name, already open: nothing to do. Any other case closes the
        // old route first.
        if (old?.isOpen == true && old.device.deviceName == device.deviceName) return
        esp32 = null
        old?.close()
        val manager = getSystemService(USB_SERVICE) as UsbManager
        val conn = Esp32VendorConnection(manager, device, ::onLinkMessage, onClosed = { closed -> post { onEsp32Closed(closed) } })
        if (conn.open()) {
            esp32 = conn
            updateStatus()
        } else {
            // When the USB bridge cannot be opened, the LAN route is woken instead.
            wakeLan()
        }
    }

    private fun onEsp32Closed(closed: UsbDataLink) {
        // A close from a connection that has already been replaced is ignored.
        if (esp32 !== closed) return
        esp32 = null
        closed.close()
        // Losing USB wakes the LAN route with its backoff reset.
        wakeLan()
    }

    /**
     * Connecting is shown only while paired and not stopped; an open ESP32 route shows connected
     * even without a pairing.
     */
    private fun updateStatus() = publishStatus(
        when {
            currentLink != null -> R.string.status_connected
            pairing(this) != null && !stopped -> R.string.status_connecting
            else -> R.string.status_idle
        },
    )
    //endregion

    //region ── Messages from the desktop (reader threads)
    private fun onLinkMessage(msg: LinkMsg) {
        when (msg) {
            is LinkMsg.Text -> onText(msg.asString())
            is LinkMsg.Blob.Ack -> blobSender?.onAck(msg)
            else -> Unit
        }
    }

    private fun onText(text: String) {
        // Text that is not JSON becomes an empty object, which has no type and is logged as
        // dropped.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        // Calibration starts on the main thread because it launches an activity. The other
        // calibration commands go straight to CalibrationBridge's callbacks and are ignored while
        // a callback is null.
        when (json.optString("type")) {
            "topology" -> send(
                JSONObject().put("type", "topology").put(
                    "snapshot",
                    DisplayTopology.snapshot(this, ++topologyEpoch, null, null, BuildConfig.VERSION_NAME, "request"),
                ),
            )
            "calibrate" -> mainHandler.post { startCalibration(json.optBoolean("rawTest")) }
            "setRotation" -> CalibrationBridge.setRotation?.invoke(json.optString("target"))
            "probeGeometry" -> CalibrationBridge.probeGeometry?.invoke()
            "finishCalibration" -> CalibrationBridge.finish?.invoke()
            else -> Log.w(TAG, "dropped text message: ${text.take(200)}")
        }
    }

    private fun startCalibration(rawTest: Boolean) {
        // All callbacks are installed before the activity starts, so its first report already has
        // somewhere to go.
        CalibrationBridge.onReady = { send(geometryJson("calReady", it)) }
        CalibrationBridge.onGeometry = { send(geometryJson("calGeometry", it)) }
        CalibrationBridge.onError = { code, diagnostics ->
            send(JSONObject().put("type", "calError").put("code", code).put("diagnostics", diagnostics ?: JSONObject.NULL))
        }
        CalibrationBridge.onClosed = { send(JSONObject().put("type", "calClosed")) }
        CalibrationBridge.onRawTestMotion = { send(motionJson(it)) }
        CalibrationBridge.log = { send(JSONObject().put("type", "log").put("line", it)) }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        startActivity(
            Intent(this, CalibrationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(CalibrationActivity.EXTRA_RAW_TEST, rawTest),
        )
    }

    /** Sends one text message to the desktop on the current link, off the caller's thread. */
    private fun send(json: JSONObject) {
        // Serialized on the caller's thread and written on the link thread. If no route is open
        // when the task runs, the message is dropped.
        val text = json.toString()
        post { currentLink?.send(LinkMsg.Text(text)) }
    }

    /**
     * These keys form the message the desktop receives, so renaming one changes the protocol.
     */
    private fun geometryJson(type: String, g: RawTestGeometryEvidence) = JSONObject().apply {
        put("type", type)
        put("wPx", g.wPx)
        put("hPx", g.hPx)
        put("rotation", g.rotation)
        put("capW", g.capW)
        put("capH", g.capH)
        put("displayId", g.displayId)
        put("windowLeft", g.windowLeft)
        put("windowTop", g.windowTop)
        put("windowRight", g.windowRight)
        put("windowBottom", g.windowBottom)
        put("realW", g.realW)
        put("realH", g.realH)
        put("selectedSource", g.selectedSource)
        put("resourceOrientation", g.resourceOrientation)
        put("notFullscreen", g.notFullscreen)
    }

    /**
     * Float coordinates are converted to Double so JSONObject's double overload of put is used.
     */
    private fun motionJson(m: RawTestMotionEvidence) = JSONObject().apply {
        put("type", "rawMotion")
        put("target", m.target)
        put("actionMasked", m.actionMasked)
        put("deviceId", m.deviceId)
        put("source", m.source)
        put("toolType", m.toolType)
        put("pointerCount", m.pointerCount)
        put("rawX", m.rawX.toDouble())
        put("rawY", m.rawY.toDouble())
        put("x", m.x.toDouble())
        put("y", m.y.toDouble())
        put("eventTimeMs", m.eventTimeMs)
        put("downTimeMs", m.downTimeMs)
    }
    //endregion

    //region ── Keep-alive overlay (main thread)
    /** Shows the chosen mode's windows, replacing the shown ones when the mode has changed. */
    private fun refreshOverlay() {
        // Without the overlay permission the wanted mode is off, which removes any shown windows.
        val mode = if (Settings.canDrawOverlays(this)) KeepAliveSettings.mode(this) else KeepAliveSettings.MODE_OFF
        // Repeated calls, such as one per onResume, leave unchanged windows in place.
        if (mode == shownMode) return
        hideOverlay()
        shownMode = mode
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        when (mode) {
            KeepAliveSettings.MODE_BALL -> {
                // For example, 48 dp at density 2.0 gives a 96-pixel ball.
                val size = dp(BALL_SIZE_DP)
                // Only the ball is created touchable; the pixel and corner windows let touches
                // pass through.
                val params = overlayParams(size, size, Gravity.TOP or Gravity.LEFT, touchable = true)
                val ball = BallView(this, wm, params, size, dp(BALL_INDENT_DP), dp(BALL_BORDER_DP))
                ball.applyPersistedPosition()
                addOverlay(wm, ball, params)
            }
            // A single 1×1 pixel window at the top-left, sized in raw pixels rather than dp.
            KeepAliveSettings.MODE_PIXEL -> addOverlay(wm, View(this), overlayParams(1, 1, Gravity.TOP or Gravity.LEFT))
            // One window per Corner value, each placed by that corner's gravity.
            KeepAliveSettings.MODE_CORNERS -> Corner.values().forEach { corner ->
                val size = dp(CORNER_SIZE_DP)
                addOverlay(wm, CornerMaskView(this, corner), overlayParams(size, size, corner.gravity))
            }
        }
    }

    /**
     * NOT_FOCUSABLE leaves key input with the app beneath; NOT_TOUCHABLE, added unless touchable
     * is true, passes touches through; LAYOUT_NO_LIMITS lets a window sit outside the screen's
     * insets.
     */
    private fun overlayParams(width: Int, height: Int, gravity: Int, touchable: Boolean = false) =
        WindowManager.LayoutParams(
            width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or
                (if (touchable) 0 else WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
            PixelFormat.TRANSLUCENT,
        ).also { it.gravity = gravity }

    private fun addOverlay(wm: WindowManager, view: View, params: WindowManager.LayoutParams) {
        // CaptureExclusion is called on the params before the view is added and on the view after
        // it is attached; the view is tracked only after addView returns.
        CaptureExclusion.beforeAdd(params)
        wm.addView(view, params)
        CaptureExclusion.afterAdd(view)
        overlays += view
    }

    private fun hideOverlay() {
        val wm = getSystemService(WINDOW_SERVICE) as WindowManager
        for (view in overlays) {
            CaptureExclusion.beforeRemove(view)
            // runCatching lets the loop go on if one view is already detached, so every tracked
            // view gets its remove.
            runCatching { wm.removeView(view) }
        }
        overlays.clear()
        // Resetting the mode makes the next refreshOverlay add windows again.
        shownMode = KeepAliveSettings.MODE_OFF
    }

    /**
     * The product is truncated toward zero, e.g. 24 dp at density 1.5 gives 36 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    //endregion

    companion object {
        private const val TAG = "CursorLink"
        const val ACTION_USB_DEVICE_ATTACHED = "com.daldevan.pad.USB_DEVICE_ATTACHED"
        private const val ACTION_WAKE_LAN = "com.daldevan.pad.WAKE_LAN"
        private const val CHANNEL_ID = "link"
        private const val NOTIFICATION_ID = 1
        private const val PREFS = "k2pad_pairing"
        private const val KEY_PAIRING = "hostPort"
        private const val BALL_SIZE_DP = 48
        private const val BALL_INDENT_DP = 24
        private const val BALL_BORDER_DP = 2
        private const val CORNER_SIZE_DP = 24

        // Set in onCreate and cleared in onDestroy; while it is null the companion's currentLink
        // and refreshOverlay do nothing.
        @Volatile private var running: CursorLinkService? = null

        /** The link status as a string resource: status_idle, status_connecting or status_connected. */
        @Volatile var status: Int = R.string.status_idle
            private set

        /** Told each new status on the main thread. */
        @Volatile var onStatus: ((Int) -> Unit)? = null

        /** The blob being sent, fed the desktop's acks. */
        @Volatile var blobSender: BlobSender? = null

        private val mainHandler = Handler(Looper.getMainLooper())

        // Callable from any thread. The status and the callback are updated together on the main
        // thread, in posting order.
        private fun publishStatus(value: Int) {
            mainHandler.post {
                status = value
                onStatus?.invoke(value)
            }
        }

        fun currentLink(): UsbDataLink? = running?.currentLink

        /** When paired: connect the LAN route now with the backoff reset, starting the service if needed. */
        fun wakeLanReconnect(context: Context) {
            if (pairing(context) == null) return
            ContextCompat.startForegroundService(
                context, Intent(context, CursorLinkService::class.java).setAction(ACTION_WAKE_LAN),
            )
        }

        /** Starts the ESP32 route when a matching, permitted device is attached. */
        fun recoverAttachedEsp32(context: Context): Boolean {
            val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
            val device = manager.deviceList.values
                .firstOrNull { Esp32VendorConnection.matches(it) && manager.hasPermission(it) } ?: return false
            ContextCompat.startForegroundService(
                context,
                Intent(context, CursorLinkService::class.java)
                    .setAction(ACTION_USB_DEVICE_ATTACHED)
                    .putExtra(UsbManager.EXTRA_DEVICE, device),
            )
            return true
        }

        fun stop(context: Context) {
            // onDestroy closes both routes. The pairing stays saved, so the next wake reconnects.
            context.stopService(Intent(context, CursorLinkService::class.java))
        }

        fun refreshOverlay() {
            running?.refreshOverlay()
        }

        /** "HOST:PORT" as host and port; null for any other text. */
        fun parsePairing(text: String?): Pair<String, Int>? {
            val trimmed = text?.trim() ?: return null
            val host = trimmed.substringBeforeLast(':', "")
            val port = trimmed.substringAfterLast(':').toIntOrNull()
            if (host.isEmpty() || host.any { it.isWhitespace() || it == ':' || it == '/' }) return null
            return if (port != null && port in 1..65535) host to port else null
        }

        fun savePairing(context: Context, hostPort: String) {
            // Not checked here; pairing() parses the text again on every read, so unusable saved
            // text reads back as null.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PAIRING, hostPort.trim()).apply()
        }

        fun pairing(context: Context): Pair<String, Int>? =
            parsePairing(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PAIRING, null))
    }
}
