/*
 * Checks the keep-alive overlays that MainActivity's mode switches put on screen, and the
 * live-stream helper attached to those windows. start grants overlay permission, saves a pairing
 * and wakes the LAN reconnect, so the link service is running while modes are switched. Overlay
 * windows are read from Robolectric's window manager shadow, keeping only TYPE_APPLICATION_OVERLAY
 * views, and positions come from each window's layout params. drag sends a down, a move and an up
 * 10 ms apart, then by default runs the phone 300 ms so the ball can settle.
 */
package com.daldevan.pad.overlay

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.daldevan.pad.MainActivity
import com.daldevan.pad.R
import com.daldevan.pad.link.CursorLinkService
import com.daldevan.pad.livestream.LiveStreamCapability
import com.daldevan.pad.livestream.LiveStreamSettings
import com.daldevan.pad.livestream.SkipScreenshotHelper
import com.daldevan.pad.stubs.PhoneOs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class KeepAliveOverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val os = PhoneOs(app)

    @Before
    fun start() {
        ShadowSettings.setCanDrawOverlays(true)
        CursorLinkService.savePairing(app, "127.0.0.1:1")
        os.launch(Intent(app, MainActivity::class.java))
        CursorLinkService.wakeLanReconnect(app)
        os.idle()
    }

    @After
    fun tearDown() {
        os.services.values.forEach { it.destroy() }
    }

    private fun overlays(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * single() fails unless exactly one overlay window exists, as in ball mode.
     */
    private fun ball() = overlays().single() as BallView
    private fun x(view: View) = (view.layoutParams as WindowManager.LayoutParams).x

    private fun drag(ball: View, fromX: Float, fromY: Float, toX: Float, toY: Float, settle: Boolean = true) {
        val t = SystemClock.uptimeMillis()
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
        ball.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0))
        if (settle) os.run(300)
    }

    @Test
    fun `ball docks at the left edge and keeps it, corners give four windows, off none`() {
        os.tap("keepaliveModeOff")
        assertEquals(0, overlays().size)
        os.tap("keepaliveModeBall")
        assertEquals(KeepAliveSettings.MODE_BALL, KeepAliveSettings.mode(app))
        val ball = ball()
        // The ball starts at x = 272, that is 320 - 48.
        assertEquals(320 - 48, x(ball))
        drag(ball, 296f, 235f, 40f, 235f)
        // Dragged to x 40 and dropped, it docks at x = -24 and stores left as its edge.
        assertEquals(-24, x(ball))
        assertEquals("left", KeepAliveSettings.ballEdge(app))
        // Corners mode opens four CornerMaskView windows, and pixel mode opens a single window one
        // pixel wide.
        os.tap("keepaliveModeCorners")
        assertEquals(4, overlays().filterIsInstance<CornerMaskView>().size)
        os.tap("keepaliveModePixel")
        assertEquals(1, (overlays().single().layoutParams as WindowManager.LayoutParams).width)
        os.tap("keepaliveModeOff")
        assertEquals(0, overlays().size)
    }

    @Test
    fun `live stream switch puts a helper on each overlay window and takes it away`() {
        // The switch test relies on LiveStreamCapability reporting usable under Robolectric.
        assertTrue(LiveStreamCapability.isUsable())
        val ball = ball()
        os.tap("liveStreamSwitch")
        assertTrue(LiveStreamSettings.isEnabled())
        // The helper is kept on the view as a tag, one per overlay window.
        val helper = ball.getTag(R.id.tag_live_stream_helper) as SkipScreenshotHelper
        // Moved to a new window, the ball still gets the flag on its next pre-draw.
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Removing and re-adding the ball gives it a new window, so the helper must apply its flag
        // again there.
        wm.removeView(ball)
        os.idle()
        wm.addView(ball, ball.layoutParams)
        os.idle()
        ball.viewTreeObserver.dispatchOnPreDraw()
        // applied is private, so it is read by reflection.
        assertTrue(SkipScreenshotHelper::class.java.getDeclaredField("applied").apply { isAccessible = true }.getBoolean(helper))
        os.tap("liveStreamSwitch")
        // Turning the switch off clears the tag.
        assertEquals(null, ball.getTag(R.id.tag_live_stream_helper))
    }

    @Test
    fun `ball stays free in a corner zone, opens the app on a tap and clamps stored positions`() {
        // Dropped at (30, 30), near a corner, the ball does not dock: it stays free at x = 6.
        drag(ball(), 296f, 235f, 30f, 30f)
        assertEquals("free", KeepAliveSettings.ballEdge(app))
        assertEquals(6, x(ball()))
        // Clearing first makes sure the activity checked below was started by the tap.
        shadowOf(app).clearNextStartedActivities()
        // A down and an up at the same spot count as a tap and open MainActivity.
        drag(ball(), 24f, 24f, 24f, 24f, settle = false)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // Out-of-range stored positions are clamped when applied: x 5000 becomes 272 and y -5000
        // becomes 0.
        KeepAliveSettings.setBallPosition(app, "free", 5_000, -5_000)
        ball().applyPersistedPosition()
        assertEquals(listOf(320 - 48, 0), listOf(x(ball()), (ball().layoutParams as WindowManager.LayoutParams).y))
    }

    @Test
    fun `live stream setting keeps its first loaded value until set`() {
        val first = LiveStreamSettings.enabled(app)
        // Writing the preference file directly does not change the value already loaded.
        app.getSharedPreferences("k2pad_livestream", Context.MODE_PRIVATE).edit().putBoolean("enabled", !first).commit()
        assertEquals(first, LiveStreamSettings.enabled(app))
        LiveStreamSettings.setEnabled(app, !first)
        assertEquals(!first, LiveStreamSettings.enabled(app))
        // Sets the value back to off so it does not carry into other tests in the same process.
        LiveStreamSettings.setEnabled(app, false)
    }
}
