/*
 * Full-screen Activity that rotates to an orientation requested through CalibrationBridge, waits
 * for the display geometry to settle, and reports either a single ready snapshot or a terminal
 * error code. The bridge lambdas registered in onCreate lead into applyTarget, which resets state
 * and calls scheduleReadySettle; that posts a strict check at 500 ms and a forced fallback at 1200
 * ms that may retry every 250 ms. Both paths share readyReported, errorReported and the settleGen
 * counter, which makes any older delayed callback exit early. CaptureView draws each touch stroke
 * and passes every event to handleTouch, which sends raw samples to logcat and to the bridge.
 */
package com.daldevan.pad.calibration

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat

import com.daldevan.pad.R
import com.daldevan.pad.link.CalibrationBridge
import com.daldevan.pad.link.RawTestGeometryEvidence
import com.daldevan.pad.link.RawTestMotionEvidence

/**
 * Full-screen capture surface for orientation/fullscreen calibration.
 * Draws touch feedback and reports geometry and raw touch samples to the bridge.
 */
class CalibrationActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "K2Cal"
        private const val RAW_TAG = "K2MirrorRaw"
        /**
         * Delay after a settle is scheduled before the strict readiness check runs.
         */
        private const val READY_STABLE_MS     = 500L
        /**
         * Interval between forced retries; with 8 retries the last verdict lands at about 1200 + 8
         * × 250 = 3200 ms after the settle began.
         */
        private const val FORCE_RETRY_MS      = 250L
        private const val READY_FALLBACK_MS   = 700L
        private const val FORCE_RETRIES_MAX   = 8
        /**
         * Passed as the threshold to classifyGeometry at every call site in this class.
         */
        private const val READY_FULLSCREEN_RATIO = 0.98f
        /**
         * A Float, so elapsed / LANDING_MS yields a fractional progress: 240 ms elapsed gives 0.5.
         */
        private const val LANDING_MS  = 480f                      // landing-ring fade duration

        // Instance-state keys used to resume after the Activity is recreated.
        private const val STATE_TARGET = "calibration.target"
        private const val STATE_READY_REPORTED = "calibration.readyReported"
        private const val STATE_ERROR_REPORTED = "calibration.errorReported"
        private const val STATE_CONFIGURATION = "calibration.configuration"

        /**
         * Codes handed to CalibrationBridge.onError; reportError delivers only the first error.
         */
        private const val ERR_UNAVAILABLE = "screen_metrics_unavailable"
        private const val ERR_TRANSPOSED  = "screen_metrics_transposed"
        /** Open the capture screen as a raw-touch measurement surface instead of calibration. */
        const val EXTRA_RAW_TEST = "rawTest"

        /**
         * ARGB colours whose alpha byte withAlpha replaces at draw time.
         */
        private const val PAD_COLOR   = 0xFF53E0C6.toInt()       // default cyan
        private const val PEN_COLOR   = 0xFFFFC857.toInt()       // pen amber
    }

    /**
     * Read once from the intent; it changes the prompt strings and the capture-closed decision,
     * but touch samples are forwarded whether or not it is set.
     */
    private var rawTest = false

    // --- visual ---
    private lateinit var root: FrameLayout
    private lateinit var prompt: TextView
    private lateinit var capture: CaptureView

    // --- lifecycle / geometry state ---
    private var targetRequested = false
    /**
     * Also set by reportError, so this one flag stops both the ready path and further settle work
     * after an error.
     */
    private var readyReported = false
    private var errorReported = false
    /**
     * Set in onDestroy; every posted callback checks it so delayed work does nothing once the
     * Activity is gone.
     */
    private var captureDestroyed = false
    /**
     * Passed to shouldReportCaptureClosed so that a finish requested through the bridge can be
     * told apart from other closes.
     */
    private var finishRequestedByBridge = false
    /**
     * True only after a settle or fallback task for the current generation has run; cleared by a
     * new settle and by loss of focus.
     */
    private var readyStable = false
    private var hasWindowFocus = false
    /**
     * Generation counter raised by scheduleReadySettle, reportError and onDestroy; each posted
     * callback captures a value and quits if it no longer matches.
     */
    private var settleGen = 0
    /**
     * Count of forced deferrals in the current settle; reset to 0 by each scheduleReadySettle.
     */
    private var forceRetries = 0
    private var currentTarget: String? = null
    /**
     * Snapshot that produced the last ready report; cleared when a new target is applied.
     */
    private var readySnapshot: GeometrySnapshot? = null

    // --- touch visualization state ---
    private var currentProbe = "-"
    private var downTool = MotionEvent.TOOL_TYPE_UNKNOWN
    private var downValid = false
    private var downWasPen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rawTest = intent.getBooleanExtra(EXTRA_RAW_TEST, false)
        // Keeps the display on while the capture surface is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        root = FrameLayout(this).apply { setBackgroundColor(0xF0101216.toInt()) }

        prompt = TextView(this).apply {
            // Raw-test mode only swaps the instruction text; the capture view is the same in both
            // modes.
            text = getString(if (rawTest) R.string.raw_test_instruction else R.string.cal_instruction)
            setTextColor(Color.WHITE); textSize = 28f; gravity = Gravity.CENTER
        }
        root.addView(prompt, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Added after the prompt so it sits on top and receives every touch across the full root.
        capture = CaptureView(this)
        root.addView(capture, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)

        // The bridge holds these exact lambda instances; onDestroy clears each slot only if it
        // still holds this Activity's lambda, so a newer Activity's registration survives.
        CalibrationBridge.setRotation   = bridgeSetRotation
        CalibrationBridge.probeGeometry = bridgeProbeGeometry
        CalibrationBridge.finish = bridgeFinish
        enterImmersive()

        // Re-check readiness whenever the root is laid out again.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (!captureDestroyed && !readyReported && !errorReported && hasWindowFocus && readyStable && targetRequested)
                // The same conditions as maybeReportReady's early returns, checked here to skip
                // geometry capture on layouts that cannot lead to a report.
                maybeReportReady()
        }

        // Posted so it runs after the first layout; before then root has zero size and
        // captureGeometry returns null.
        root.post { logGeometry("create", captureGeometry(), 0) }
        logActivity("onCreate saved=${savedInstanceState != null}")
        // Runs when the system recreated the Activity, for example on an orientation change it
        // does not absorb through onConfigurationChanged.
        if (savedInstanceState != null) resumeAfterRelaunch(savedInstanceState)
    }

    // Persist enough to resume in onCreate; the saved Configuration is diffed
    // against the new one for the relaunch log.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_TARGET, currentTarget)
        outState.putBoolean(STATE_READY_REPORTED, readyReported)
        outState.putBoolean(STATE_ERROR_REPORTED, errorReported)
        // A copy of the current Configuration, later diffed against the relaunched one only for
        // logging.
        outState.putParcelable(STATE_CONFIGURATION, Configuration(resources.configuration))
    }

    private fun resumeAfterRelaunch(state: Bundle) {
        val savedTarget = state.getString(STATE_TARGET)
        // Restored before relaunchResume is consulted so its decision can take the error into
        // account.
        errorReported = state.getBoolean(STATE_ERROR_REPORTED)
        // An error is terminal: keep readiness from being re-armed after the relaunch.
        if (errorReported) readyReported = true
        val resume = relaunchResume(savedTarget, state.getBoolean(STATE_READY_REPORTED), errorReported)
        val savedConfiguration = BundleCompat.getParcelable(
            state,
            STATE_CONFIGURATION,
            Configuration::class.java,
        )
        // Configuration.diff returns a bitmask of the fields that changed; it is logged as hex, or
        // "-" when nothing was saved.
        val diff = savedConfiguration?.let {
            Integer.toHexString(resources.configuration.diff(it))
        } ?: "-"
        logActivity("relaunched configDiff=0x$diff resume=$resume savedTarget=${savedTarget ?: "-"}")
        // NONE keeps the fresh state, REARM_READY replays the target so a full settle starts
        // again, and KEEP_READY restores the flags without scheduling anything, so no second ready
        // report is sent.
        when (resume) {
            RelaunchResume.NONE -> Unit
            RelaunchResume.REARM_READY -> applyTarget(savedTarget!!)
            RelaunchResume.KEEP_READY -> {
                targetRequested = true
                currentTarget = savedTarget
                readyReported = true
                prompt.text = directionPrompt(savedTarget!!)
            }
        }
    }

    /**
     * runOnUiThread puts every bridge call on the UI thread, where all the flags and timers here
     * are read and written.
     */
    private val bridgeSetRotation: (String) -> Unit = { t -> runOnUiThread { applyTarget(t) } }
    /**
     * A one-off snapshot sent through onGeometry without touching the ready state; a null snapshot
     * becomes the terminal ERR_UNAVAILABLE error.
     */
    private val bridgeProbeGeometry: () -> Unit = {
        runOnUiThread {
            val snapshot = captureGeometry()
            if (snapshot == null) reportError(ERR_UNAVAILABLE, null)
            else {
                logGeometry("tail", snapshot, 0)
                CalibrationBridge.onGeometry?.invoke(rawGeometryEvidence(snapshot))
            }
        }
    }
    private val bridgeFinish: () -> Unit = {
        runOnUiThread {
            // Set before finish() so onDestroy can pass it to shouldReportCaptureClosed.
            finishRequestedByBridge = true
            logActivity("bridgeFinish")
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        logActivity("onStart")
    }

    override fun onResume() {
        super.onResume()
        logActivity("onResume")
    }

    override fun onPause() {
        logActivity("onPause")
        super.onPause()
    }

    override fun onStop() {
        logActivity("onStop")
        super.onStop()
    }

    override fun finish() {
        // The Throwable is created here, so the first of the six frames is this method and the
        // rest show who asked to finish.
        val caller = Throwable().stackTrace.take(6).joinToString("|") {
            "${it.className}.${it.methodName}:${it.lineNumber}"
        }
        logActivity("finish caller=$caller")
        super.finish()
    }

    /**
     * Ready is reported only once ALL are true:
     *   1) READY_STABLE_MS since the last rotation request
     *   2) Activity window has focus
     *   3) Latest snapshot is fullscreen-ready (not transposed/unavailable)
     *   4) That snapshot's orientation matches the most recently requested target
     * Repeated calls are no-ops (readyReported guard).
     */
    private fun maybeReportReady() {
        if (captureDestroyed || readyReported || errorReported) return
        if (!hasWindowFocus || !readyStable || !targetRequested) return
        // A null snapshot simply waits; the fallback task decides later.
        val g = captureGeometry() ?: return
        // A correct fullscreen snapshot in the wrong orientation does not count yet, because the
        // rotation may still be in progress.
        if (!matchesTarget(g, currentTarget)) return
        if (classifyGeometry(g, READY_FULLSCREEN_RATIO) == GeometryVerdict.READY) reportReady(g)
    }

    /**
     * Bounded retry. After FORCE_RETRIES_MAX tries at FORCE_RETRY_MS intervals, apply:
     * measurement error for UNAVAILABLE/TRANSPOSED, READY for any other verdict.
     * Every call first checks gen == settleGen (stale callback guard).
     */
    private fun forceReportOrRetry(gen: Int) {
        if (captureDestroyed || readyReported || errorReported || gen != settleGen) return
        // Returns without rescheduling; the chain resumes only when focus comes back and
        // onWindowFocusChanged starts a new settle, if a target was requested.
        if (!hasWindowFocus) {
            logActivity("readyRetry skipped reason=no_focus gen=$gen")
            return
        }
        val g = captureGeometry()
        val verdict = classifyGeometry(g, READY_FULLSCREEN_RATIO)
        // Thanks to && short-circuiting, matchesTarget is reached only when the verdict is neither
        // UNAVAILABLE nor TRANSPOSED.
        val acceptable = verdict != GeometryVerdict.UNAVAILABLE &&
            verdict != GeometryVerdict.TRANSPOSED && matchesTarget(g!!, currentTarget)
        // Deferrals raise forceRetries from 1 to 8; the ninth call takes the else branch whatever
        // the state, so a mismatched target with an otherwise usable verdict still ends in
        // reportReady.
        if (!acceptable && forceRetries < FORCE_RETRIES_MAX) {
            forceRetries++
            Log.w(TAG, "READY force deferred (verdict=$verdict) retry=$forceRetries/$FORCE_RETRIES_MAX")
            logGeometry("retry", g, forceRetries)
            // Hides the system bars again on each retry, because visible bars can keep the window
            // from filling the screen.
            enterImmersive()
            // Passes the same gen, so a newer settle or an error ends this chain at its next
            // check.
            root.postDelayed({ forceReportOrRetry(gen) }, FORCE_RETRY_MS)
        } else {
            logGeometry("retry", g, forceRetries)
            when (verdict) {
                GeometryVerdict.UNAVAILABLE -> reportError(ERR_UNAVAILABLE, null)
                GeometryVerdict.TRANSPOSED -> reportError(ERR_TRANSPOSED, g!!.diagnostics())
                else -> reportReady(g!!)
            }
        }
    }

    private fun reportReady(snapshot: GeometrySnapshot) {
        // An error earlier in the session also blocks a later ready report.
        if (readyReported || errorReported) return
        readyReported = true; readySnapshot = snapshot
        Log.d(TAG, "READY report $snapshot")
        logGeometry("ready", snapshot, forceRetries)
        CalibrationBridge.onReady?.invoke(rawGeometryEvidence(snapshot))
    }

    private fun reportError(code: String, diagnostics: String?) {
        if (errorReported) return
        // readyReported is set as well so the ready path stays closed, and settleGen is raised so
        // every pending settle, fallback or retry exits.
        errorReported = true; readyReported = true; settleGen++
        Log.w(TAG, "CAL ERROR $code ${diagnostics.orEmpty()}")
        CalibrationBridge.onError?.invoke(code, diagnostics)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus is one of the ready conditions, so losing it clears readyStable and gaining it
        // restarts the settle from scratch with a new generation.
        hasWindowFocus = hasFocus
        Log.d(TAG, "onWindowFocusChanged hasFocus=$hasFocus")
        logActivity("windowFocus=$hasFocus")
        if (hasFocus) { enterImmersive(); if (targetRequested) scheduleReadySettle() }
        else readyStable = false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged orientation=${newConfig.orientation}")
        logGeometry("configChanged", captureGeometry(), forceRetries)
        enterImmersive()
        // Only reached when the Activity handles the change itself; once ready has been reported,
        // later changes do not restart the settle.
        if (targetRequested && !readyReported) scheduleReadySettle()
    }

    /** Apply a requested calibration direction. */
    private fun applyTarget(target: String) {
        // Unknown target strings return before any state is touched.
        val req = when (target) {
            "landscape"        -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait"         -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "reverseLandscape" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else               -> return
        }
        // An error is terminal, so later rotation requests are ignored.
        if (errorReported) return
        Log.d(TAG, "SET_ROTATION $target")
        logActivity("applyTarget=$target requestedOrientation=$req")
        targetRequested = true; currentTarget = target
        // Re-arms readiness, so each new target produces its own ready report even after an
        // earlier one.
        readyReported = false; readySnapshot = null
        capture.reset(); prompt.setTextColor(Color.WHITE); prompt.text = directionPrompt(target)
        // The orientation is requested before scheduling, so the settle delays count from the
        // rotation request.
        requestedOrientation = req; enterImmersive(); scheduleReadySettle()
    }

    private fun directionPrompt(target: String): String {
        val label = getString(dirLabel(target))
        // Both modes share the direction label; only the surrounding string differs.
        return if (rawTest) getString(R.string.raw_test_dir_prompt, label)
        else getString(R.string.cal_dir_prompt, label)
    }

    /**
     * Any string other than the two named ones gets the landscape label.
     */
    private fun dirLabel(target: String) = when (target) {
        "portrait" -> R.string.cal_dir_portrait
        "reverseLandscape" -> R.string.cal_dir_reverse_landscape
        else -> R.string.cal_dir_landscape
    }

    /** INVALIDATE all prior callbacks (gen++), reset counters, post new pair of delayed tasks. */
    private fun scheduleReadySettle() {
        // Raising settleGen here makes every callback from the previous settle, including a
        // running retry chain, exit at its next check.
        readyStable = false; forceRetries = 0; val gen = ++settleGen
        logActivity("scheduleReady gen=$gen")
        // Strict path: after 500 ms it reports only if every condition in maybeReportReady holds.
        // Example: a target applied at t=0 is checked at t=500 and, failing that, forced from
        // t=1200.
        root.postDelayed({
            if (!captureDestroyed && hasWindowFocus && gen == settleGen) {
                readyStable = true
                Log.d(TAG, "READY settle elapsed gen=$gen")
                logActivity("readySettle gen=$gen")
                // Hides the bars again when not yet ready, since they may be what keeps the
                // geometry from counting as fullscreen.
                maybeReportReady(); if (!readyReported) enterImmersive()
            } else {
                logActivity("readySettle skipped gen=$gen currentGen=$settleGen")
            }
        }, READY_STABLE_MS)
        // Fallback path: marks the state stable and hands off to forceReportOrRetry, which always
        // ends in a report or an error unless focus is lost or a newer generation takes over.
        root.postDelayed({
            if (!captureDestroyed && hasWindowFocus && gen == settleGen) {
                readyStable = true
                logActivity("readyFallback gen=$gen")
                forceReportOrRetry(gen)
            } else {
                logActivity("readyFallback skipped gen=$gen currentGen=$settleGen")
            }
        }, 1200L)
    }

    private fun handleTouch(event: MotionEvent) {
        // Every sample goes to logcat; ACTION_MOVE samples are not forwarded to the bridge.
        reportRawTestMotion(event)
    }

    private fun reportRawTestMotion(event: MotionEvent) {
        val target = currentTarget ?: "unrequested"
        // actionIndex names the pointer that changed for pointer up and down actions; coerceIn
        // keeps it inside 0 until pointerCount - 1.
        val index = event.actionIndex.coerceIn(0, event.pointerCount - 1)
        val tool = event.getToolType(index)
        val line =
            "rawTouch target=$target action=${event.actionMasked} deviceId=${event.deviceId} " +
                "source=${event.source} tool=$tool ptrs=${event.pointerCount} " +
                "raw=${event.rawX},${event.rawY} local=${event.x},${event.y} " +
                "eventMs=${event.eventTime} downMs=${event.downTime}"
        Log.d(RAW_TAG, line)
        // Only non-move actions go to the bridge log and onRawTestMotion, which keeps the bridge
        // traffic to gesture boundaries.
        if (event.actionMasked != MotionEvent.ACTION_MOVE) {
            CalibrationBridge.log?.invoke(line)
            CalibrationBridge.onRawTestMotion?.invoke(
                RawTestMotionEvidence(
                    target = target,
                    actionMasked = event.actionMasked,
                    deviceId = event.deviceId,
                    source = event.source,
                    toolType = tool,
                    pointerCount = event.pointerCount,
                    rawX = event.rawX,
                    rawY = event.rawY,
                    x = event.x,
                    y = event.y,
                    eventTimeMs = event.eventTime,
                    downTimeMs = event.downTime,
                ),
            )
            // Each new gesture also records the geometry at that moment, so touch coordinates can
            // be matched to the window bounds.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                logGeometry("touch", captureGeometry(), forceRetries)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun toolLabel(tool: Int) = when (tool) {
        MotionEvent.TOOL_TYPE_FINGER -> "finger"; MotionEvent.TOOL_TYPE_STYLUS -> "stylus"
        MotionEvent.TOOL_TYPE_MOUSE -> "mouse"; MotionEvent.TOOL_TYPE_ERASER -> "eraser"
        else -> "unknown"
    }

    override fun onDestroy() {
        logActivity("onDestroy finishing=$isFinishing")
        // Read before the bridge slots are cleared below, since clearing would always make this
        // false.
        val activeBridge = CalibrationBridge.finish === bridgeFinish
        if (shouldReportCaptureClosed(
                rawTest = rawTest,
                activeBridge = activeBridge,
                bridgeRequestedFinish = finishRequestedByBridge,
                changingConfigurations = isChangingConfigurations,
            )
        ) {
            // Reported as an ordinary error, so it is delivered only if no error has been reported
            // yet.
            reportError(
                "capture_activity_closed",
                "target=${currentTarget ?: "-"} finishing=$isFinishing focus=$hasWindowFocus",
            )
        }
        // Set after any close report; together with the settleGen raise it stops every pending
        // delayed task.
        captureDestroyed = true
        readyStable = false
        settleGen++
        if (CalibrationBridge.setRotation === bridgeSetRotation) CalibrationBridge.setRotation = null
        if (CalibrationBridge.probeGeometry === bridgeProbeGeometry) CalibrationBridge.probeGeometry = null
        if (CalibrationBridge.finish === bridgeFinish) CalibrationBridge.finish = null
        // Invoked on every destroy, including one caused by a configuration relaunch.
        CalibrationBridge.onClosed?.invoke()
        super.onDestroy()
    }

    /**
     * Each lifecycle line carries the full flag state, so the bridge log shows why a report did or
     * did not happen.
     */
    private fun logActivity(event: String) {
        CalibrationBridge.log?.invoke(
            "activity $event target=${currentTarget ?: "-"} focus=$hasWindowFocus " +
                "requested=$targetRequested ready=$readyReported stable=$readyStable " +
                "gen=$settleGen task=$taskId finishing=$isFinishing " +
                "changingConfig=$isChangingConfigurations " +
                "bridgeFinish=$finishRequestedByBridge destroyed=$captureDestroyed " +
                "ownsBridge=${CalibrationBridge.finish === bridgeFinish}",
        )
    }

    //region ── Platform helpers
    @Suppress("DEPRECATION")
    private fun currentDisplay(): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display else windowManager.defaultDisplay

    /**
     * Any rotation value other than the three named ones maps to 0.
     */
    private fun rotationDegrees(d: Display) = when (d.rotation) {
        Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0
    }

    @Suppress("DEPRECATION")
    private fun realScreenSize(d: Display): IntArray? = runCatching {
        // Full display size including system bar areas; any exception yields null, which makes
        // captureGeometry return null.
        val p = DisplayMetrics(); d.getRealMetrics(p); intArrayOf(p.widthPixels, p.heightPixels)
    }.getOrNull()

    /**
     * Build a snapshot from the current display observation; null if any part is
     * unavailable or the display/rotation changed while reading.
     */
    private fun captureGeometry(): GeometrySnapshot? {
        // Display id and rotation are read first and checked again at the end, so a rotation
        // during the read gives null rather than a mixed snapshot.
        val d = currentDisplay() ?: return null
        val id = d.displayId; val rot = rotationDegrees(d)
        // Any exception from DisplayTopology is turned into null, the same as missing data.
        val observation = runCatching {
            DisplayTopology.observeDisplay(
                this,
                d,
                foreignMetricsRisk = DisplayTopology.foreignMetricsRisk(this),
            )
        }.getOrNull() ?: return null
        val real = realScreenSize(d) ?: return null
        // Root size is 0 before the first layout, and the checks below then reject the snapshot.
        val cw = root.width; val ch = root.height
        val o = intArrayOf(0, 0); root.getLocationOnScreen(o)
        val ro = resources.configuration.orientation
        val d2 = currentDisplay() ?: return null
        // Re-reading the display catches a rotation or display switch that happened between the
        // separate reads above.
        if (d2.displayId != id || rotationDegrees(d2) != rot) return null
        // The observation must agree with the id and rotation read here, and every size must be
        // positive.
        if (
            observation.displayId != id || observation.rotation != rot ||
            observation.logicalWidth <= 0 || observation.logicalHeight <= 0 ||
            real[0] <= 0 || real[1] <= 0 || cw <= 0 || ch <= 0
        ) return null
        // Composes "display_observation_<selected>_<candidate>", using "unknown" for any missing
        // part.
        val source = "display_observation_${observation.metricsDebug?.selectedSource ?: "unknown"}_" +
            (observation.metricsDebug?.candidateSource ?: "unknown")
        val debug =
            "logical=${observation.logicalWidth}x${observation.logicalHeight} " +
                "physical=${observation.physicalWidth}x${observation.physicalHeight} " +
                "metrics=${observation.metricsDebug}"
        return GeometrySnapshot(id, observation.logicalWidth, observation.logicalHeight, rot, cw, ch, o[0], o[1],
            real[0], real[1], source, ro, debug)
    }

    /**
     * Right and bottom are derived from offset plus size: windowLeft 0 with capW 2400 gives
     * windowRight 2400.
     */
    private fun rawGeometryEvidence(snapshot: GeometrySnapshot): RawTestGeometryEvidence {
        val right = snapshot.windowLeft + snapshot.capW
        val bottom = snapshot.windowTop + snapshot.capH
        return RawTestGeometryEvidence(
            wPx = snapshot.wPx,
            hPx = snapshot.hPx,
            rotation = snapshot.rotation,
            capW = snapshot.capW,
            capH = snapshot.capH,
            displayId = snapshot.displayId,
            windowLeft = snapshot.windowLeft,
            windowTop = snapshot.windowTop,
            windowRight = right,
            windowBottom = bottom,
            realW = snapshot.realW,
            realH = snapshot.realH,
            selectedSource = snapshot.selectedSource,
            resourceOrientation = snapshot.resourceOrientation,
            notFullscreen = classifyGeometry(snapshot, READY_FULLSCREEN_RATIO) ==
                GeometryVerdict.NOT_FULLSCREEN,
        )
    }
    //endregion

    private fun logGeometry(phase: String, g: GeometrySnapshot?, retry: Int) {
        val cfg = resources.configuration
        // Any orientation other than landscape, including undefined, is logged as portrait.
        val co = if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

        // Window metrics exist only on API 30 and above; a failure is logged as "unavailable"
        // rather than thrown.
        val windowMetricsSummary = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            runCatching {
                val wm = windowManager
                "current=${wm.currentWindowMetrics.bounds.flattenToString()} " +
                "maximum=${wm.maximumWindowMetrics.bounds.flattenToString()}"
            }.getOrDefault("unavailable") else "unsupported"

        val diag = g?.displayEvidence ?: "unavailable"
        // Root position is read live here, separately from the snapshot's stored window offset, so
        // the two can be compared in the log.
        val loc = intArrayOf(0, 0); root.getLocationOnScreen(loc)

        CalibrationBridge.log?.invoke(
            "geometry" +
            " phase=$phase" +
            " display=${g?.let { "${it.wPx}x${it.hPx}" } ?: "unavailable"}" +
            " displayId=${g?.displayId ?: -1}" +
            " rotation=${g?.rotation ?: -1}" +
            " capture=${root.width}x${root.height}" +
            " resourceDp=${cfg.screenWidthDp}x${cfg.screenHeightDp}" +
            " resourceOrientation=$co" +
            " retry=$retry/$FORCE_RETRIES_MAX" +
            " requestedOrientation=$requestedOrientation" +
            " multiWindow=$isInMultiWindowMode" +
            " target=$currentTarget" +
            " targetMatches=${g?.let { matchesTarget(it, currentTarget) }}" +
            " verdict=${classifyGeometry(g, READY_FULLSCREEN_RATIO)}" +
            " selectedSource=${g?.selectedSource}" +
            " activityReal=${g?.realW}x${g?.realH}" +
            " snapshotWindow=${g?.windowLeft},${g?.windowTop},${g?.capW},${g?.capH}" +
            " geometryPolicy=display_observation_v1" +
            " windowMetrics=[$windowMetricsSummary]" +
            " displayEvidence=[$diag]" +
            " rootAt=${loc[0]},${loc[1]}" +
            " captureView=${capture.width}x${capture.height}" +
            " decor=${window.decorView.width}x${window.decorView.height}"
        )
    }

    private fun enterImmersive() {
        // Display cutout modes exist from API 28; ALWAYS is used from API 30, and SHORT_EDGES
        // before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
            else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The attributes must be assigned back to the window for the new cutout mode to apply.
            window.attributes = lp
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the content draw under the system bar areas so the capture view can cover the
            // full screen.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                // Swiping shows the bars only briefly, and they hide again on their own.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Before API 30 the same effect needs the deprecated system UI visibility flags.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    // ── CaptureView: custom-drawn touch visualization ──────────────────────────
    // Uses Canvas for drawing, DPI-scaled sizes, and a landing fade driven by
    // SystemClock.uptimeMillis() + postInvalidateOnAnimation().
    private inner class CaptureView(context: Context) : View(context) {

        // --- touch-tracking state ---
        private var down     = false
        /**
         * Chooses the pen colour for the whole stroke, set from the tool type at ACTION_DOWN.
         */
        private var isPen    = false
        private var hasTrail = false
        private var originX  = 0f; private var originY  = 0f
        private var curX     = 0f; private var curY     = 0f
        private var landingX = 0f; private var landingY = 0f
        // SystemClock.uptimeMillis timestamp of last ACTION_UP; 0 = idle/no fade
        private var landingAt = 0L

        // Pre-allocate trail Path to avoid per-frame allocation.
        private val trail    = Path()
        // Reusable Paint objects; stroke widths are DPI-scaled in onDraw (density cached at init)
        private val density  = resources.displayMetrics.density
        /**
         * Converts dp to pixels with the density cached when the view was created.
         */
        private fun dp(v: Float) = v * density
        private val ring     = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val fill     = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL   }
        private val glow     = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        private val line     = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }

        /**
         * Called on each new target so no stroke or landing fade from the previous direction stays
         * on screen.
         */
        fun reset() { down = false; hasTrail = false; landingAt = 0L; invalidate() }

        /**
         * Returns true for every event so the view keeps receiving the rest of the gesture after
         * ACTION_DOWN.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    down = true
                    // Only the first pointer's tool is checked, and only TOOL_TYPE_STYLUS counts
                    // as a pen; an eraser is drawn in the pad colour.
                    isPen = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS
                    // Origin and current point both start at the touch-down position.
                    curX = event.x.also { originX = it }; curY = event.y.also { originY = it }
                    trail.reset(); trail.moveTo(originX, originY)
                    // Clearing landingAt stops any fade still running from the previous stroke.
                    hasTrail = true; landingAt = 0L
                }
                MotionEvent.ACTION_MOVE -> {
                    curX = event.x; curY = event.y
                    if (hasTrail) trail.lineTo(curX, curY)
                }
                // A cancelled gesture ends the same way as a lift, with a landing ring where the
                // pointer was last seen.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    curX = event.x; curY = event.y
                    if (hasTrail) trail.lineTo(curX, curY)  // close last segment to lift point
                    down = false; landingX = curX; landingY = curY
                    landingAt = SystemClock.uptimeMillis()
                }
            }
            // Redraws first, then forwards the same event for logging and bridge reporting.
            invalidate(); handleTouch(event)
            return true
        }

        /**
         * Keeps the RGB bits and replaces the alpha byte, clamped to 0..255: PAD_COLOR with a=120
         * gives 0x7853E0C6.
         */
        private fun withAlpha(color: Int, a: Int) =
            (color and 0x00FFFFFF) or (a.coerceIn(0, 255) shl 24)

        override fun onDraw(canvas: Canvas) {
            val color = if (isPen) PEN_COLOR else PAD_COLOR

            // Trail path (recorded polyline), outer glow --> bright inner line
            if (hasTrail) {
                // A faint ring marks where the stroke began.
                ring.color = withAlpha(color, 120); ring.strokeWidth = dp(2f)
                canvas.drawCircle(originX, originY, dp(16f), ring)
                // The wide translucent stroke drawn under the narrower bright one gives the glow
                // effect.
                glow.color = withAlpha(color, 55); glow.strokeWidth = dp(22f)
                canvas.drawPath(trail, glow)
                line.color = withAlpha(color, 220); line.strokeWidth = dp(8f)
                canvas.drawPath(trail, line)
            }

            // Finger-follow indicator: soft halo + solid core circle
            if (down) {
                // Drawn only while the pointer is down: a large translucent halo with a solid core
                // on top.
                fill.color = withAlpha(color, 70); canvas.drawCircle(curX, curY, dp(34f), fill)
                fill.color = withAlpha(color, 255); canvas.drawCircle(curX, curY, dp(18f), fill)
            }

            // Landing ring (uptimeMillis-driven, linear expand + fade over LANDING_MS)
            if (landingAt != 0L) {
                val elapsed  = SystemClock.uptimeMillis() - landingAt
                val progress = elapsed / LANDING_MS
                // Example: at elapsed 240 ms progress is 0.5, so the ring alpha is 100, its radius
                // is 14 + 23 = 37 dp and the dot alpha is 90. Each frame requests the next until
                // progress reaches 1; the else branch then clears the fade and the trail together.
                if (progress < 1f) {
                    val remaining = 1f - progress
                    ring.color = withAlpha(color, (200 * remaining).toInt()); ring.strokeWidth = dp(3f)
                    canvas.drawCircle(landingX, landingY, dp(14f) + dp(46f) * progress, ring)
                    fill.color = withAlpha(color, (180 * remaining).toInt())
                    canvas.drawCircle(landingX, landingY, dp(6f), fill)
                    postInvalidateOnAnimation()
                } else { landingAt = 0L; hasTrail = false; invalidate() }
            }
        }
    }
}
