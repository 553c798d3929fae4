package com.daldevan.pad

import android.content.Intent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.daldevan.pad.link.CursorLinkService
import com.daldevan.pad.stubs.DesktopStandIn
import com.daldevan.pad.stubs.PhoneOs
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val os = PhoneOs(app)
    private val desktop = DesktopStandIn(0)

    @After
    fun tearDown() {
        os.services.values.forEach { it.destroy() }
        desktop.close()
    }

    private fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.statusText).text.toString()

    @Test
    fun `main screen opens with its controls and grants the overlay permission`() {
        val activity = os.launch(Intent(app, MainActivity::class.java)) as MainActivity
        assertEquals(app.getString(R.string.status_idle), status(activity))
        for (id in listOf(R.id.scanButton, R.id.disconnectButton, R.id.keepaliveModeGroup, R.id.liveStreamSwitch, R.id.uploadButton)) {
            assertNotNull(activity.findViewById(id))
        }
        val permList = activity.findViewById<LinearLayout>(R.id.permList)
        val grant = (0 until permList.childCount).map(permList::getChildAt).filterIsInstance<Button>().single()
        assertEquals(app.getString(R.string.grant), grant.text.toString())
        grant.performClick()
        // Pausing and resuming makes onResume check the overlay permission again, which relabels
        // the button.
        os.idle()
        os.activities.last().pause().resume()
        assertEquals(app.getString(R.string.granted), grant.text.toString())
    }

    @Test
    fun `a scanned HOST PORT pairs and connects, disconnect stops the link`() {
        os.scanAnswer = desktop.pairingText
        val activity = os.launch(Intent(app, MainActivity::class.java)) as MainActivity
        os.tap("scanButton")
        assertTrue(os.runUntil { status(activity) == app.getString(R.string.status_connected) })
        // The saved pairing, parsed and joined again, must equal the scanned text.
        assertEquals(desktop.pairingText, CursorLinkService.pairing(app)!!.let { "${it.first}:${it.second}" })
        os.tap("disconnectButton")
        // stop destroys the service, and onDestroy clears the running instance, so no link is
        // left.
        assertNull(CursorLinkService.currentLink())
        assertEquals(app.getString(R.string.status_idle), status(activity))
    }

    @Test
    fun `scanning another desktop while connected moves the link to it`() {
        val other = DesktopStandIn(0)
        os.scanAnswer = desktop.pairingText
        val activity = os.launch(Intent(app, MainActivity::class.java)) as MainActivity
        os.tap("scanButton")
        assertTrue(os.runUntil { status(activity) == app.getString(R.string.status_connected) })
        os.scanAnswer = other.pairingText
        os.tap("scanButton")
        // The second scan closes the first connection and connects to the new pairing; the
        // topology exchange with the second desktop succeeds only once the link has moved.
        assertTrue(os.runUntil { other.command("topology") })
        assertTrue(other.texts.poll(5, TimeUnit.SECONDS)!!.contains("\"schemaVersion\":1"))
        other.close()
    }

    @Test
    fun `any other scanned text shows invalid_qr and saves nothing`() {
        // The text after the last colon is "7000/pair", which is not a port, so parsePairing
        // rejects it.
        os.scanAnswer = "http://127.0.0.1:7000/pair"
        os.launch(Intent(app, MainActivity::class.java))
        os.tap("scanButton")
        assertEquals(app.getString(R.string.invalid_qr), ShadowToast.getTextOfLatestToast())
        assertNull(CursorLinkService.pairing(app))
        // wakeLanReconnect is never reached for a rejected scan, so no service starts.
        assertTrue(os.services.isEmpty())
    }
}
