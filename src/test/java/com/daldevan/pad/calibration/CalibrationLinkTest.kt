/*
 * Sends calibration commands from DesktopStandIn over a LAN link to the phone's
 * CalibrationActivity and checks the JSON replies the phone sends back. connect saves a pairing,
 * wakes the LAN reconnect and waits until CursorLinkService reports a link; every test relies on
 * that link. Replies arrive as text in desktop.texts. next drains them in order, records each one
 * in seen and returns the first of the wanted type. Replies of other types read along the way are
 * skipped but stay in seen for later checks.
 */
package com.daldevan.pad.calibration

import android.view.View
import com.daldevan.pad.link.CursorLinkService
import com.daldevan.pad.stubs.DesktopStandIn
import com.daldevan.pad.stubs.PhoneOs
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalibrationLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val os = PhoneOs(app)
    private val desktop = DesktopStandIn(0)
    /**
     * Holds every reply next has parsed, so a test can check that no calError came at any point.
     */
    private val seen = mutableListOf<JSONObject>()

    @Before
    fun connect() {
        CursorLinkService.savePairing(app, desktop.pairingText)
        CursorLinkService.wakeLanReconnect(app)
        // Runs the queued work so the reconnect request reaches the service before the wait
        // begins.
        os.idle()
        assertTrue(os.runUntil { CursorLinkService.currentLink() != null })
    }

    @After
    fun tearDown() {
        os.services.values.forEach { it.destroy() }
        desktop.close()
    }

    /** The next message of [type] from the phone, running the phone meanwhile. */
    private fun next(type: String): JSONObject {
        var found: JSONObject? = null
        assertTrue("no $type", os.runUntil(8_000) {
            // Drains the queue until a match turns up or the queue is empty. The break leaves the
            // loop, the predicate returns false, and runUntil keeps the phone running and asks
            // again.
            while (found == null) {
                // Each reply is added to seen before its type is checked, so skipped replies are
                // still recorded.
                val json = JSONObject(desktop.texts.poll() ?: break).also(seen::add)
                if (json.getString("type") == type) found = json
            }
            found != null
        })
        return found!!
    }

    /**
     * The cast throws if some other activity is on top.
     */
    private fun calibration() = os.top as CalibrationActivity

    @Test
    fun `desktop calibrates in landscape, probes and finishes`() {
        desktop.command("calibrate")
        assertTrue(os.runUntil { os.top is CalibrationActivity })
        desktop.command("rotate landscape")
        val ready = next("calReady")
        val root = calibration().findViewById<View>(android.R.id.content)
        // The reported capture size equals the activity's content view size, and in landscape the
        // width is the larger side.
        assertEquals(root.width, ready.getInt("capW"))
        assertEquals(root.height, ready.getInt("capH"))
        assertTrue(ready.getInt("capW") > ready.getInt("capH"))
        assertFalse(ready.getBoolean("notFullscreen"))
        desktop.command("probe")
        // The probe reports the same pixel width that calReady did.
        assertEquals(ready.getInt("wPx"), next("calGeometry").getInt("wPx"))
        desktop.command("finish")
        // Waiting for calClosed makes sure every earlier reply has been read into seen before the
        // check below.
        next("calClosed")
        assertTrue(seen.none { it.getString("type") == "calError" })
        assertFalse(os.top is CalibrationActivity)
    }

    @Test
    fun `calibration closed by the user reports capture_activity_closed`() {
        desktop.command("calibrate")
        assertTrue(os.runUntil { os.top is CalibrationActivity })
        desktop.command("rotate portrait")
        next("calReady")
        // Finishing from the phone side, not through a desktop command, is what has to produce the
        // capture_activity_closed error.
        calibration().finish()
        assertEquals("capture_activity_closed", next("calError").getString("code"))
        next("calClosed")
    }

    @Test
    fun `raw test reports touches, and closing it by hand is no error`() {
        desktop.command("calibrate raw")
        assertTrue(os.runUntil { os.top is CalibrationActivity })
        val t = android.os.SystemClock.uptimeMillis()
        // Action 0 is ACTION_DOWN at (100, 120). It goes through the window's decor view, the way
        // a real touch would.
        calibration().window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 100f, 120f, 0))
        val motion = next("rawMotion")
        // No rotate command was sent in this test, and the forwarded touch names its target as
        // unrequested.
        assertEquals(listOf("unrequested", 0, 100.0), listOf(motion.getString("target"), motion.getInt("actionMasked"), motion.getDouble("x")))
        calibration().finish()
        next("calClosed")
        assertTrue(seen.none { it.getString("type") == "calError" })
    }

    @Test
    fun `desktop reads the display topology and unknown texts are dropped`() {
        // A non-JSON text goes first; the topology reply that follows shows the phone dropped it
        // and kept the link.
        desktop.send(com.daldevan.pad.usb.LinkMsg.Text("not json"))
        desktop.command("topology")
        val snapshot = next("topology").getJSONObject("snapshot")
        assertEquals(1, snapshot.getInt("schemaVersion"))
        assertEquals(0, snapshot.getInt("targetDisplayId"))
        assertEquals("ball", snapshot.getString("keepAliveMode"))
        desktop.command("topology")
        // The second topology request in this test reports topologyEpoch 2.
        assertEquals(2L, next("topology").getJSONObject("snapshot").getLong("topologyEpoch"))
    }
}
