/*
 * Tests how CursorLinkService picks and recovers its link. The link is either a LAN socket to the
 * paired address or a vendor connection through a USB bridge attached via PhoneOs and
 * Esp32BridgeStandIn. Plain ServerSockets stand in for the desktop where only the connection
 * matters, and DesktopStandIn is used where messages must flow. ShadowEsp32Connection replaces the
 * vendor connection's USB access for the whole class. Everything in closing is closed after the
 * services are destroyed, each close inside runCatching so one failure does not skip the rest.
 */
package com.daldevan.pad.link

import android.content.Intent
import android.hardware.usb.UsbManager
import com.daldevan.pad.MainActivity
import com.daldevan.pad.stubs.DesktopStandIn
import com.daldevan.pad.stubs.Esp32BridgeStandIn
import com.daldevan.pad.stubs.PhoneOs
import com.daldevan.pad.stubs.ShadowEsp32Connection
import com.daldevan.pad.usb.Esp32VendorConnection
import com.daldevan.pad.usb.UsbAccessoryAttachActivity
import com.daldevan.pad.usb.UsbDeviceAttachActivity
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowEsp32Connection::class])
class LinkRoutesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val os = PhoneOs(app)
    private val closing = mutableListOf<AutoCloseable>()

    @After
    fun tearDown() {
        os.services.values.forEach { it.destroy() }
        closing.forEach { runCatching { it.close() } }
    }

    private fun pairWith(port: Int) = CursorLinkService.savePairing(app, "127.0.0.1:$port")

    private fun accept(server: ServerSocket, timeoutMs: Int): Socket? {
        // A timeout gives null instead of an exception, so the assertion can report the missing
        // connection.
        server.soTimeout = timeoutMs
        return runCatching { server.accept() }.getOrNull()?.also { closing += it }
    }

    @Test
    fun `LAN route connects, shows its status and reconnects after a loss`() {
        val server = ServerSocket(0).also { closing += it }
        pairWith(server.localPort)
        CursorLinkService.wakeLanReconnect(app)
        os.idle()
        // The first connection has to arrive within 3 s of waking the reconnect.
        val first = accept(server, 3_000)!!
        assertTrue(os.runUntil { CursorLinkService.status == com.daldevan.pad.R.string.status_connected })
        // Closing the accepted socket makes the phone lose its link, and it must reconnect to the
        // same port.
        first.close()
        assertNotNull("reconnected", accept(server, 3_000))
        assertTrue(os.runUntil { CursorLinkService.currentLink() is LanConnection })
    }

    @Test
    fun `accessory attach wakes the LAN reconnect with the backoff reset`() {
        // The port is freed at once, so the phone's attempts are refused until it is reopened
        // below.
        val port = ServerSocket(0).use { it.localPort }
        pairWith(port)
        CursorLinkService.wakeLanReconnect(app)
        os.idle()
        os.run(2_000) // refused at 0, 500 and 1500 ms (±20 %): the next try comes 1600 ms or more later
        // Still connecting after the refusals shows the service keeps retrying.
        assertEquals(com.daldevan.pad.R.string.status_connecting, CursorLinkService.status)
        // With the port open again, a normally scheduled retry would come 1600 ms or more later.
        val server = ServerSocket(port).also { closing += it }
        os.launch(Intent(app, UsbAccessoryAttachActivity::class.java))
        // The 300 ms accept window is shorter than the pending backoff, so a connection here means
        // the attach activity reset it.
        assertNotNull(accept(server, 300))
    }

    @Test
    fun `ESP32 attach opens the vendor link, which is the link until it closes`() {
        // With overlay permission granted, the attach starts the link. The permission-less test
        // below shows the other path.
        ShadowSettings.setCanDrawOverlays(true)
        val desktop = DesktopStandIn(0).also { closing += AutoCloseable(it::close) }
        pairWith(desktop.port)
        os.attachEsp32("127.0.0.1", desktop.port)
        assertTrue(os.runUntil { CursorLinkService.currentLink() is Esp32VendorConnection })
        assertTrue(desktop.command("topology"))
        // A topology reply carrying schemaVersion 1 shows messages travel both ways over the
        // vendor link.
        assertTrue(desktop.texts.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!.contains("\"schemaVersion\":1"))
        // Closing the vendor link makes the service fall back to LAN through the saved pairing.
        CursorLinkService.currentLink()!!.close()
        assertTrue(os.runUntil { CursorLinkService.currentLink() is LanConnection })
    }

    @Test
    fun `a replugged ESP32 bridge becomes the link again`() {
        ShadowSettings.setCanDrawOverlays(true)
        val desktop = DesktopStandIn(0).also { closing += AutoCloseable(it::close) }
        os.attachEsp32("127.0.0.1", desktop.port)
        assertTrue(os.runUntil { CursorLinkService.currentLink() is Esp32VendorConnection })
        val first = CursorLinkService.currentLink()
        os.attachEsp32("127.0.0.1", desktop.port)
        // The identity check shows that a new vendor connection replaced the first one, rather
        // than the old one staying.
        assertTrue(os.runUntil { CursorLinkService.currentLink().let { it is Esp32VendorConnection && it !== first } })
        assertTrue(desktop.command("topology"))
        assertTrue(desktop.texts.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!.contains("\"schemaVersion\":1"))
    }

    @Test
    fun `ESP32 attach without the overlay permission brings the main screen forward`() {
        ShadowSettings.setCanDrawOverlays(false)
        // Without overlay permission, the attach starts MainActivity and no service.
        val device = Esp32BridgeStandIn.attach(app, "127.0.0.1", ServerSocket(0).also { closing += it }.localPort)
        val intent = Intent(app, UsbDeviceAttachActivity::class.java).putExtra(UsbManager.EXTRA_DEVICE, device)
        org.robolectric.Robolectric.buildActivity(UsbDeviceAttachActivity::class.java, intent).setup()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun `power connected wakes the LAN without an ESP32, else recovers the attached ESP32`() {
        val port = ServerSocket(0).use { it.localPort }
        pairWith(port)
        CursorLinkService.wakeLanReconnect(app)
        os.idle()
        // Lets the refused attempts pass, so the next scheduled retry is still far off.
        os.run(2_000)
        val server = ServerSocket(port).also { closing += it }
        // The power broadcast alone has to wake the LAN reconnect within the 300 ms accept window.
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        os.idle()
        assertNotNull(accept(server, 300))
        // Once a bridge is attached, the same broadcast leads to the vendor link instead.
        Esp32BridgeStandIn.attach(app, "127.0.0.1", port)
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        assertTrue(os.runUntil { CursorLinkService.currentLink() is Esp32VendorConnection })
    }
}
