/*
 * Stand-in for the phone's OS, under Robolectric: launches the activities the app starts and
 * finishes them, creates, starts and stops its services, answers the camera's QR scan and the file
 * picker with given answers, grants the overlay permission when the app opens its settings screen,
 * turns the screen as the top activity asks, plugs in the ESP32 bridge stand-in, taps views by id
 * name and saves a PNG of each screen, with the app's overlay windows drawn over it.
 */
package com.daldevan.pad.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import com.daldevan.pad.usb.UsbDeviceAttachActivity
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * launch, tap and run all drive the main looper and then pump. pump serves the intents the app has
 * queued for services and activities, answers result requests from scanAnswer and imageAnswer,
 * turns the screen as the top activity asks and tears down finishing activities, so state only
 * advances through these calls.
 */
class PhoneOs(private val app: Application, private val screens: File? = null) {
    var scanAnswer: String? = null
    var imageAnswer: File? = null
    val activities = mutableListOf<ActivityController<out Activity>>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0
    private var shots = 0
    private var esp32: UsbDevice? = null

    val top: Activity? get() = activities.lastOrNull()?.get()

    fun launch(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true)
        activities += controller
        idle()
        if (!controller.get().isFinishing) screenshot(cls.simpleName)
        return controller.get()
    }

    /** Plugs the ESP32 bridge stand-in in (pulling the one plugged before), relayed to the desktop at [host]:[port], and delivers the attach intent. */
    fun attachEsp32(host: String, port: Int) {
        esp32?.let { Esp32BridgeStandIn.detach(app, it) }
        val device = Esp32BridgeStandIn.attach(app, host, port).also { esp32 = it }
        launch(
            Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setClass(app, UsbDeviceAttachActivity::class.java)
                .putExtra(UsbManager.EXTRA_DEVICE, device),
        )
    }

    /** Taps the view with this id name on the top screen. */
    fun tap(idName: String) {
        val activity = top ?: return
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        activity.findViewById<View>(id)?.performClick() ?: println("phone: no view '$idName' on ${activity.javaClass.simpleName}")
        idle()
    }

    /** Lets [ms] pass, on the clock and the main looper, playing the OS all along. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(STEP_MS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            pump()
            left -= STEP_MS
        }
    }

    /** Runs until [condition] holds, for at most [timeoutMs]; tells whether it held. */
    fun runUntil(timeoutMs: Long = 5_000, condition: () -> Boolean): Boolean {
        var left = timeoutMs
        while (!condition()) {
            if (left <= 0) return false
            run(STEP_MS)
            left -= STEP_MS
        }
        return true
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        pump()
    }

    private fun pump() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            val requester = activities.lastOrNull { !it.get().isFinishing }?.get()
            when {
                intent.action == ScanOptions().createScanIntent(app).action -> scanAnswer?.let {
                    shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", it))
                }
                intent.action == Intent.ACTION_GET_CONTENT -> imageAnswer?.let { file ->
                    val uri = Uri.parse("content://phone.files/${file.name}")
                    shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
                    shadowOf(requester).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
                }
                intent.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION -> ShadowSettings.setCanDrawOverlays(true)
                intent.component?.packageName == app.packageName -> {
                    val existing = activities.firstOrNull { it.get().javaClass.name == intent.component!!.className }
                    // Whatever the intent's flags and the activity's launch mode, a running
                    // instance gets onNewIntent here, whereas Android creates a new instance for a
                    // standard activity started without flags.
                    if (existing == null || existing.get().isFinishing) launch(intent) else existing.newIntent(intent)
                }
            }
        }
        activities.lastOrNull()?.let(::rotate)
        for (controller in activities.filter { it.get().isFinishing }) {
            controller.pause().stop().destroy()
            activities -= controller
        }
    }

    /** Turns the screen as the top activity asks, as the OS does. */
    private fun rotate(controller: ActivityController<out Activity>) {
        // Only these three requests turn the screen here; sensor, user and reverse portrait
        // requests leave it as it is, unlike Android, which rotates for them too.
        val wanted = when (controller.get().requestedOrientation) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> Configuration.ORIENTATION_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT -> Configuration.ORIENTATION_PORTRAIT
            else -> return
        }
        if (app.resources.configuration.orientation == wanted) return
        RuntimeEnvironment.setQualifiers(if (wanted == Configuration.ORIENTATION_LANDSCAPE) "+land" else "+port")
        controller.configurationChange()
    }

    /** Saves the top screen with the overlay windows over it, and a dialog showing over it, as PNG files. */
    fun screenshot(name: String) {
        val dir = screens ?: return
        dir.mkdirs()
        val views = listOfNotNull(top?.window?.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        for ((i, view) in views.withIndex()) {
            if (view.width <= 0 || view.height <= 0) continue
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            view.draw(canvas)
            if (i == 0) drawOverlays(canvas)
            val file = File(dir, "%02d-%s%s.png".format(++shots, name, if (i > 0) "-dialog" else ""))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("phone: screen saved to $file")
        }
    }

    private fun drawOverlays(canvas: Canvas) {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        for (view in windows) {
            val params = view.layoutParams as? WindowManager.LayoutParams ?: continue
            if (params.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue
            // Horizontal or vertical centering is drawn as left or top with x and y as offsets,
            // while Android's window manager centers such an overlay.
            val right = params.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.RIGHT
            val bottom = params.gravity and Gravity.VERTICAL_GRAVITY_MASK == Gravity.BOTTOM
            canvas.save()
            canvas.translate(
                (if (right) canvas.width - view.width - params.x else params.x).toFloat(),
                (if (bottom) canvas.height - view.height - params.y else params.y).toFloat(),
            )
            view.draw(canvas)
            canvas.restore()
        }
    }

    private companion object {
        const val STEP_MS = 20L
    }
}
