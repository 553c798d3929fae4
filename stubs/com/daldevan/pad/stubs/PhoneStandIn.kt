/*
 * Stand-in for the phone: a Robolectric launcher, kept out of the normal test run (its name matches
 * none of Surefire's test patterns). It starts the launcher activity from the manifest and lets
 * PhoneOs play the OS, the camera, the file picker and the user's taps, for a given time, writing a
 * PNG of each screen. Settings (system properties, all optional):
 *   phone.seconds  how long to run (default 10)      phone.taps   view id names to tap, comma-separated
 *   phone.scan     text the QR scan answers with; comma-separated, one a scanButton tap
 *   phone.image    image file the picker answers with
 *   phone.esp32    HOST:PORT of the desktop to plug the ESP32 bridge stand-in into; the tap name
 *                  replugEsp32 pulls it and plugs it in again
 *   phone.overlay  whether the overlay permission is granted (default true)
 *   phone.out      folder for the PNG files (default target/phone)
 *
 *   mvn -q test -Dtest=PhoneStandIn -Dphone.taps=scanButton -Dphone.scan=127.0.0.1:7000
 */
package com.daldevan.pad.stubs

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * Builds PhoneOs from system properties, launches the app and plugs in the bridge if asked. It
 * then splits phone.seconds evenly into taps plus one pauses, so 10 seconds and four taps give
 * 2000 ms before each tap and at the end.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEsp32Connection::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStandIn {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(System.getProperty("phone.overlay", "true").toBoolean())
        val os = PhoneOs(app, File(System.getProperty("phone.out", "target/phone")))
        val scans = System.getProperty("phone.scan", "").split(',').filter { it.isNotBlank() }.iterator()
        os.imageAnswer = System.getProperty("phone.image")?.let(::File)
        os.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val esp32 = System.getProperty("phone.esp32")?.let { it.substringBeforeLast(':') to it.substringAfterLast(':').toInt() }
        esp32?.let { os.attachEsp32(it.first, it.second) }
        val taps = System.getProperty("phone.taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val pause = System.getProperty("phone.seconds", "10").toLong() * 1000 / (taps.size + 1)
        for (tap in taps) {
            os.run(pause)
            if (tap == "scanButton" && scans.hasNext()) os.scanAnswer = scans.next().trim()
            if (tap == "replugEsp32") esp32?.let { os.attachEsp32(it.first, it.second) } else os.tap(tap)
            os.screenshot("after-$tap")
        }
        os.run(pause)
        os.screenshot("end")
        os.services.values.forEach { it.destroy() }
    }
}
