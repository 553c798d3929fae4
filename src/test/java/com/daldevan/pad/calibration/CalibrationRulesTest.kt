/*
 * Checks the pure decision functions behind calibration without a running activity. These cover
 * geometry verdicts, matching a snapshot against a requested orientation, what to do after a
 * relaunch, when a closed capture counts as an error, and DisplayTopology's size resolution and
 * key helpers. Inputs come from snap, which fixes every GeometrySnapshot argument except the
 * display size, capture size and offset. Each assertion pins one case, so a failure points at the
 * rule that changed.
 */
package com.daldevan.pad.calibration

import android.view.Display
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CalibrationRulesTest {
    /**
     * wPx and hPx are passed twice, in the second and ninth positions, so both size fields of the
     * snapshot agree.
     */
    private fun snap(wPx: Int, hPx: Int, capW: Int, capH: Int, left: Int = 0, top: Int = 0) =
        GeometrySnapshot(0, wPx, hPx, 0, capW, capH, left, top, wPx, hPx, "test", 1, "")

    @Test
    fun `geometry verdicts and target matching`() {
        // A missing snapshot, or a capture with zero width, is UNAVAILABLE.
        assertEquals(GeometryVerdict.UNAVAILABLE, classifyGeometry(null, 0.98f))
        assertEquals(GeometryVerdict.UNAVAILABLE, classifyGeometry(snap(1080, 2400, 0, 2400), 0.98f))
        // A capture whose sides are the display's sides swapped is TRANSPOSED.
        assertEquals(GeometryVerdict.TRANSPOSED, classifyGeometry(snap(1080, 2400, 2400, 1080), 0.98f))
        // A height of 2200 out of 2400 is about 0.917, below 0.98, so the result is
        // NOT_FULLSCREEN. With a threshold of 0.9, the 1000x2200 capture is READY, since its
        // ratios of about 0.926 and 0.917 both reach 0.9.
        assertEquals(GeometryVerdict.NOT_FULLSCREEN, classifyGeometry(snap(1080, 2400, 1080, 2200), 0.98f))
        assertEquals(GeometryVerdict.READY, classifyGeometry(snap(1080, 2400, 1000, 2200), 0.9f))
        // a square container gives no orientation signal, so an overflowing rect is only not fullscreen
        assertEquals(GeometryVerdict.NOT_FULLSCREEN, classifyGeometry(snap(1600, 1600, 1700, 1500), 0.98f))
        // A 2400x1080 capture on a 2400x1080 display matches reverseLandscape but not portrait.
        assertTrue(matchesTarget(snap(2400, 1080, 2400, 1080), "reverseLandscape"))
        assertFalse(matchesTarget(snap(2400, 1080, 2400, 1080), "portrait"))
        // A landscape capture on a portrait display does not match landscape, so the display's
        // shape has to agree as well.
        assertFalse(matchesTarget(snap(1080, 2400, 2400, 1080), "landscape"))
        // A null target matched this portrait snapshot.
        assertTrue(matchesTarget(snap(1080, 2400, 1080, 2400), null))
    }

    @Test
    fun `relaunch resume and capture closed rules`() {
        // With no target the result is NONE. With a target, the first flag alone keeps the ready
        // state, neither flag re-arms it, and both together give NONE.
        assertEquals(RelaunchResume.NONE, relaunchResume(null, false, false))
        assertEquals(RelaunchResume.NONE, relaunchResume("landscape", true, true))
        assertEquals(RelaunchResume.KEEP_READY, relaunchResume("landscape", true, false))
        assertEquals(RelaunchResume.REARM_READY, relaunchResume("landscape", false, false))
        // A capture close is reported only for a non-raw test with an active bridge, not finished
        // by the bridge and not changing configuration. Each false case below flips exactly one of
        // these conditions.
        assertTrue(shouldReportCaptureClosed(rawTest = false, activeBridge = true, bridgeRequestedFinish = false, changingConfigurations = false))
        assertFalse(shouldReportCaptureClosed(rawTest = true, activeBridge = true, bridgeRequestedFinish = false, changingConfigurations = false))
        assertFalse(shouldReportCaptureClosed(rawTest = false, activeBridge = false, bridgeRequestedFinish = false, changingConfigurations = false))
        assertFalse(shouldReportCaptureClosed(rawTest = false, activeBridge = true, bridgeRequestedFinish = true, changingConfigurations = false))
        assertFalse(shouldReportCaptureClosed(rawTest = false, activeBridge = true, bridgeRequestedFinish = false, changingConfigurations = true))
    }

    @Test
    fun `logical size resolution`() {
        // When the first size is the second one swapped and rotation is 90, the candidate size is
        // used.
        assertEquals("candidate", DisplayTopology.resolveLogicalSize(2400, 1080, 1080, 2400, 90, false).selectedSource)
        // When both sizes already agree at rotation 90, the size is kept as given and a quarter
        // turn of the panel is flagged as suspect.
        val quarter = DisplayTopology.resolveLogicalSize(1080, 2400, 1080, 2400, 90, false)
        assertEquals(listOf(1080, 2400), listOf(quarter.width, quarter.height))
        assertTrue(quarter.panelQuarterTurnSuspect)
        // Sizes that differ beyond a swap, at rotation 0, fall back to the second size as
        // mode_rotation_fallback when the flag is true. When the flag is false, the source is
        // candidate_contested.
        val fallback = DisplayTopology.resolveLogicalSize(1920, 1080, 1080, 2400, 0, true)
        assertEquals(listOf(1080, 2400, "mode_rotation_fallback"), listOf(fallback.width, fallback.height, fallback.selectedSource))
        assertEquals("candidate_contested", DisplayTopology.resolveLogicalSize(1920, 1080, 1080, 2400, 0, false).selectedSource)
    }

    @Test
    fun `topology keys, probe confirmation, hidden route and canvas rules`() {
        // Both 4095.0 and 4094.9995 map to 4096 in the viewport key.
        assertEquals("4096x4096|ok", DisplayTopology.touchViewportKey("ok", 4095.0, 4094.9995))
        // A missing axis, a status other than ok, a null object, or a selected entry without both
        // maxima all print the size as "-".
        assertEquals("-|ok", DisplayTopology.touchViewportKey("ok", 4095.0, null))
        assertEquals("-|none", DisplayTopology.touchViewportKey("none", 1.0, 1.0))
        assertEquals("-|absent", DisplayTopology.touchViewportKey(null as JSONObject?))
        assertEquals("-|ok", DisplayTopology.touchViewportKey(JSONObject("""{"status":"ok","selected":{"xMax":9}}""")))
        // Sink ids are sorted and joined with commas, and 0 is left out.
        assertEquals("2,5", DisplayTopology.externalSinkKey(listOf(5, 0, 2)))
        // Null never confirms a probe, while equal strings do.
        assertFalse(DisplayTopology.probeConfirmationCurrent(null, ""))
        assertTrue(DisplayTopology.probeConfirmationCurrent("2", "2"))
        // The hidden route is taken when there is no presentation sink, or when a probe confirmed
        // it even though one exists.
        assertTrue(DisplayTopology.shouldUseHiddenDesktopRoute(hasPresentationSink = false, desktopModeActive = false))
        assertFalse(DisplayTopology.shouldUseHiddenDesktopRoute(hasPresentationSink = true, desktopModeActive = false))
        assertTrue(DisplayTopology.shouldUseHiddenDesktopRoute(true, false, probeConfirmed = true))
        // Only flags 128 with both booleans false counts as a capture canvas here. A secure
        // display, a true third argument, or flags 0 each rule it out.
        assertFalse(DisplayTopology.isCaptureCanvasSignature(Display.FLAG_SECURE, null, false))
        assertFalse(DisplayTopology.isCaptureCanvasSignature(128, false, true))
        assertTrue(DisplayTopology.isCaptureCanvasSignature(128, false, false))
        assertFalse(DisplayTopology.isCaptureCanvasSignature(0, true, true))
    }
}
