/*
 * Builds a versioned JSON snapshot of the device's display and touch topology. It lists displays
 * and drops those that look like capture canvases. It then labels the layout internal, mirror or
 * desktop, with a confidence, and picks a target display and its usable bounds. Each display is
 * observed by reconciling window or real metrics against the panel mode and rotation in
 * resolveLogicalSize. The single matching touchscreen's motion ranges become a TouchViewport and a
 * compact key. No state is kept here; the only shared state read is DisplayTopologyBridge's
 * routed-display fields, which snapshot checks against the current set of external ids before
 * using them.
 */
package com.daldevan.pad.calibration

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import android.view.Surface
import android.view.WindowManager
import com.daldevan.pad.input.MirrorInputRoute
import com.daldevan.pad.overlay.KeepAliveSettings
import com.daldevan.pad.usb.Esp32VendorConnection
import com.daldevan.pad.util.OsBrand
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Has no mutable fields. Every call queries DisplayManager, ActivityManager, InputDevice and
 * Settings again, so two snapshots can differ if the system changes between them.
 */
object DisplayTopology {
    /**
     * Written as schemaVersion at the top of every snapshot.
     */
    const val SCHEMA_VERSION = 1

    /**
     * status is "ok", "none", "multiple" or "read_failed". selected is non-null only when status
     * is "ok", and candidates counts the matching touchscreens that were seen.
     */
    data class TouchViewport(
        val status: String,
        val candidates: Int,
        val selected: Selected?,
    ) {
        /**
         * Axis bounds come from getMotionRange for SOURCE_TOUCHSCREEN, in the device's own
         * coordinate units.
         */
        data class Selected(
            val id: Int,
            val name: String,
            val sources: Int,
            val xMin: Double,
            val xMax: Double,
            val yMin: Double,
            val yMax: Double,
        )
    }

    /**
     * Shared by both failure paths of readTouchViewport: failed enumeration (0 candidates) and a
     * failed or missing axis read (1 candidate).
     */
    private const val STATUS_READ_FAILED = "read_failed"

    /** True when a live non-default display (other than a capture canvas) exists, or desktop mode is on. */
    fun foreignMetricsRisk(context: Context): Boolean = runCatching {
        // Any exception from the display service or the checks below yields false. Only the
        // default display is protected from canvas filtering here.
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Displays that are invalid or switched off never add risk.
        val live = displayManager.displays.filter { it.isValid && it.state != Display.STATE_OFF }
        val canvasIds = captureCanvasDisplayIds(context, live, setOf(Display.DEFAULT_DISPLAY))
        isDesktopModeActive(context) ||
            live.any { it.displayId != Display.DEFAULT_DISPLAY && it.displayId !in canvasIds }
    }.getOrDefault(false)

    /**
     * Compares long-side over short-side ratios, so 1080x2400 and 2400x1080 agree. 1080x2340
     * (2.1667) against 1080x2400 (2.2222) differs by 0.025 relative, above the 0.02 tolerance, so
     * it gives false. Any non-positive size gives false.
     */
    fun aspectsAgreeIgnoringOrientation(aw: Int, ah: Int, bw: Int, bh: Int): Boolean {
        if (aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0) return false
        val aspectA = max(aw, ah).toDouble() / min(aw, ah)
        val aspectB = max(bw, bh).toDouble() / min(bw, bh)
        return abs(aspectA - aspectB) / aspectB <= ASPECT_TOLERANCE
    }

    data class LogicalSize(
        val width: Int,
        val height: Int,
        val orientationConsistent: Boolean,
        val panelQuarterTurnSuspect: Boolean,
        val selectedSource: String,
    )

    /**
     * Rotates the mode size by rotation to get the expected orientation and accepts the candidate
     * when it points the same way. With mode 1080x2400 and rotation 90, expected is 2400x1080, so
     * a 2400x1080 candidate is consistent. A 1080x2400 candidate is not consistent, but its aspect
     * matches, so it is kept and flagged as a panel quarter-turn suspect.
     */
    fun resolveLogicalSize(
        candidateWidth: Int,
        candidateHeight: Int,
        modeWidth: Int,
        modeHeight: Int,
        rotation: Int,
        foreignMetricsRisk: Boolean,
    ): LogicalSize {
        val quarterTurn = rotation == 90 || rotation == 270
        val expectedWidth = if (quarterTurn) modeHeight else modeWidth
        val expectedHeight = if (quarterTurn) modeWidth else modeHeight
        /**
         * A square on either side has no orientation to contradict, so it counts as consistent.
         */
        val consistent = candidateWidth == candidateHeight || expectedWidth == expectedHeight ||
            (candidateWidth > candidateHeight) == (expectedWidth > expectedHeight)
        if (consistent) {
            return LogicalSize(candidateWidth, candidateHeight, true, false, "candidate")
        }
        /**
         * Compares against the unrotated mode size, which is fine because the ratio ignores
         * orientation.
         */
        if (aspectsAgreeIgnoringOrientation(candidateWidth, candidateHeight, modeWidth, modeHeight)) {
            return LogicalSize(
                candidateWidth,
                candidateHeight,
                false,
                true,
                "candidate_panel_quarter_turn",
            )
        }
        /**
         * Only when aspects disagree: with foreign-metrics risk, the rotated mode size replaces
         * the candidate. Otherwise the candidate is kept but marked contested.
         */
        return if (foreignMetricsRisk) {
            LogicalSize(expectedWidth, expectedHeight, false, false, "mode_rotation_fallback")
        } else {
            LogicalSize(candidateWidth, candidateHeight, false, false, "candidate_contested")
        }
    }

    /**
     * Tested as a raw flag bit in isCaptureCanvasSignature, and only when the SDK is R or newer.
     */
    private const val DISPLAY_FLAG_TRUSTED = 128
    /**
     * This and the two MAX_*_DEBUG limits below are character caps applied with take() to the
     * debug strings.
     */
    private const val MAX_DISPLAY_FILTER_DEBUG = 200

    private const val MAX_INPUT_DEBUG = 220
    private const val MAX_PANEL_DEBUG = 220

    /**
     * Relative tolerance on the aspect ratio, measured against the second size's ratio.
     */
    private const val ASPECT_TOLERANCE = 0.02

    /**
     * hiddenActivityDisplayIds probes ids 1 through this value, skipping those already listed.
     */
    private const val MAX_DISCOVERY_DISPLAY_ID = 63

    /**
     * These three values are emitted as targetDiscovery to say how targetDisplayId was chosen.
     */
    private const val SOURCE_DEFAULT_DISPLAY = "default_display"
    private const val SOURCE_PUBLIC_EXTERNAL = "public_external"
    private const val SOURCE_HOST_ACTIVITY = "host_activity"

    /**
     * snapshot uses these bounds only when displayId equals the chosen target.
     */
    data class UsableBounds(val displayId: Int, val bounds: Rect)

    /**
     * logicalWidth and logicalHeight are the resolved values from resolveLogicalSize, physical
     * sizes come from the display mode (or the candidate when there is no mode), and rotation is
     * in degrees.
     */
    data class DisplayObservation(
        val displayId: Int,
        val name: String,
        val flags: Int,
        val state: Int,
        val physicalWidth: Int,
        val physicalHeight: Int,
        val logicalWidth: Int,
        val logicalHeight: Int,
        val rotation: Int,
        val densityDpi: Int,
        val refreshRate: Double,
        val presentationCandidate: Boolean,
        val metricsDebug: MetricsDebug? = null,
    )

    /**
     * Records each input and the decision of one observeDisplay call. displayJson serializes it
     * only for the default display.
     */
    data class MetricsDebug(
        val candidateSource: String,
        val candidateWidth: Int,
        val candidateHeight: Int,
        val legacyWidth: Int,
        val legacyHeight: Int,
        val expectedWidth: Int,
        val expectedHeight: Int,
        val orientationConsistent: Boolean,
        val selectedSource: String,
        val panelQuarterTurnSuspect: Boolean = false,
        val foreignMetricsRisk: Boolean = false,
    )

    /**
     * captureBounds becomes the target bounds when the window is fullscreen, non-empty and on the
     * target display.
     */
    data class HostWindow(
        val displayId: Int,
        val display: DisplayObservation,
        val windowBounds: Rect,
        val captureBounds: Rect,
        val fullscreen: Boolean,
        val focused: Boolean,
    )

    /**
     * Sorting by id makes the key independent of list order, e.g. "0:0:1080x2400,2:0:1920x1080". A
     * change in flags, density or state alone leaves the key unchanged.
     */
    fun callbackKey(displays: List<DisplayObservation>): String =
        displays.sortedBy { it.displayId }
            .joinToString(",") { "${it.displayId}:${it.rotation}:${it.logicalWidth}x${it.logicalHeight}" }

    /**
     * Order matters: canvas ids are found first, then presentation and external lists are built
     * without them. The hidden desktop route is chosen next, then the external observations, the
     * classification, the target and its bounds. Everything is written into one JSONObject.
     */
    fun snapshot(
        context: Context,
        epoch: Long,
        host: HostWindow?,
        usable: UsableBounds?,
        appVersion: String,
        trigger: String = "",
    ): JSONObject {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Sorting by id keeps JSON and debug output in a stable order.
        val displayList = displayManager.displays.sortedBy { it.displayId }
        val validDisplays = displayList.filter { it.isValid && it.state != Display.STATE_OFF }
        // The default display, the host's display and the routed display are never treated as
        // canvases, so they are never filtered out.
        val captureCanvasIds =
            captureCanvasDisplayIds(context, validDisplays, setOfNotNull(Display.DEFAULT_DISPLAY, host?.displayId, DisplayTopologyBridge.routedDisplay?.displayId))
        // Presentation ids are those listed in the presentation category, minus any canvas.
        val presentationIds = displayManager
            .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map(Display::getDisplayId)
            .filterNot { it in captureCanvasIds }
            .toSet()
        val validList = validDisplays.filterNot { it.displayId in captureCanvasIds }
        // If display 0 is off or invalid it is still fetched directly; displayFilterDebug then
        // reports it as "default".
        val defaultDisplay = validList.firstOrNull { it.displayId == Display.DEFAULT_DISPLAY }
            ?: displayManager.getDisplay(Display.DEFAULT_DISPLAY)
        val externalDisplays = validList.filterNot { it.displayId == Display.DEFAULT_DISPLAY }
        // Probes only ids not currently live, including live canvases, so hiddenIds holds only
        // displays absent from the public list.
        val hiddenIds = hiddenActivityDisplayIds(context, validDisplays.map { it.displayId }.toSet())
        val hasPresentationSink = externalDisplays.any { it.displayId in presentationIds }
        val desktopModeActive = isDesktopModeActive(context)
        val risk = foreignMetricsRisk(context)
        // The host display is used only when it is neither display 0 nor one of the public
        // externals.
        val hostDisplay = host?.display?.takeIf { h ->
            h.displayId != Display.DEFAULT_DISPLAY && externalDisplays.none { it.displayId == h.displayId }
        }
        // A hidden id is used only when exactly one was found and no host window sits on a
        // non-default display.
        val validHiddenId = hiddenIds.singleOrNull()
            ?.takeIf { host == null || host.displayId == Display.DEFAULT_DISPLAY }
        // The routed display is trusted only when its desktop confirmation was recorded for the
        // same external id set seen now. It must also be non-default and live, so a confirmation
        // from a different set of externals is rejected.
        val probeLogical: Display? = DisplayTopologyBridge.routedDisplay?.takeIf { rerouted ->
            DisplayTopologyBridge.routedDisplayDesktopConfirmed &&
                probeConfirmationCurrent(
                    DisplayTopologyBridge.routedDisplaySinkKey,
                    externalSinkKey(externalDisplays.map { it.displayId }),
                ) &&
                rerouted.displayId != Display.DEFAULT_DISPLAY &&
                rerouted.isValid && rerouted.state != Display.STATE_OFF
        }
        // The probe display comes first. Otherwise the single presentation external's metrics are
        // reused under the hidden id with a synthetic name. If there are zero or several such
        // sinks, there is no route.
        val hiddenRoute =
            if (shouldUseHiddenDesktopRoute(hasPresentationSink, desktopModeActive, probeLogical != null)) {
                probeLogical?.let { observeDisplay(context, it, false, risk) }
                    ?: validHiddenId?.let { hiddenId ->
                        externalDisplays.filter { it.displayId in presentationIds }
                            .singleOrNull()?.let { sink ->
                                observeDisplay(context, sink, false, risk).copy(
                                    displayId = hiddenId,
                                    name = "DeX Desktop (${sink.name ?: "external"})",
                                )
                            }
                    }
            } else {
                null
            }
        // When a host or hidden route exists it leads the list, and presentation externals are
        // left out. Otherwise every external is listed, flagged as a presentation candidate only
        // when desktop mode is off.
        val externals = when {
            hostDisplay != null -> listOf(hostDisplay) + externalDisplays
                .filterNot { it.displayId in presentationIds }
                .map { observeDisplay(context, it, it.displayId in presentationIds, risk) }
            hiddenRoute != null -> listOf(hiddenRoute) +
                externalDisplays.filterNot { it.displayId in presentationIds }
                    .map { observeDisplay(context, it, it.displayId in presentationIds, risk) }
            else -> externalDisplays.map { ext ->
                observeDisplay(context, ext, ext.displayId in presentationIds && !desktopModeActive, risk)
            }
        }
        val defaultObservation = defaultDisplay?.let {
            observeDisplay(context, it, it.displayId in presentationIds, risk)
        }
        val mode = defaultDisplay?.mode

        // A hidden route forces desktop/high; otherwise classify decides.
        val classification = if (hiddenRoute != null) "desktop" to "high" else classify(context, host, externalDisplays, presentationIds)
        // Mirror always targets display 0, even when an external is present.
        val (targetId, targetSource) = when {
            classification.first == "mirror" -> Display.DEFAULT_DISPLAY to SOURCE_DEFAULT_DISPLAY
            hiddenRoute != null -> hiddenRoute.displayId to SOURCE_PUBLIC_EXTERNAL
            else -> selectTarget(context, host, externalDisplays)
        }
        // Precedence: fullscreen host capture bounds, then the hidden route's full logical size at
        // origin 0,0, then the caller's usable bounds if they are for the target. Otherwise the
        // value is null.
        val targetBounds = when {
            host != null && host.displayId == targetId && host.fullscreen &&
                host.captureBounds.width() > 0 && host.captureBounds.height() > 0 -> host.captureBounds
            hiddenRoute != null && hiddenRoute.displayId == targetId &&
                hiddenRoute.logicalWidth > 0 && hiddenRoute.logicalHeight > 0 ->
                Rect(0, 0, hiddenRoute.logicalWidth, hiddenRoute.logicalHeight)
            else -> usable?.takeIf { it.displayId == targetId }?.bounds
        }

        return JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("topologyEpoch", epoch)
            // Native size prefers the default mode's physical pixels, then the observed logical
            // size, then 0.
            put("nativeWidth", mode?.physicalWidth ?: defaultObservation?.logicalWidth ?: 0)
            put("nativeHeight", mode?.physicalHeight ?: defaultObservation?.logicalHeight ?: 0)
            put("nativeDensityDpi", defaultObservation?.densityDpi ?: 0)
            // Only the default display carries metricsDebug; an empty object stands in when no
            // default display was found.
            put("defaultDisplay", defaultObservation?.let { displayJson(it, true) } ?: JSONObject())
            put("externalDisplays", JSONArray().apply {
                externals.forEach { put(displayJson(it)) }
            })
            // A missing host or missing bounds is written as JSON null rather than left out.
            put("host", host?.let(::hostJson) ?: JSONObject.NULL)
            put("targetDiscovery", targetSource)
            put("targetDisplayId", targetId)
            put("targetUsableBounds", targetBounds?.let(::rectJson) ?: JSONObject.NULL)
            put("effectiveLogicalWidth", defaultObservation?.logicalWidth ?: 0)
            put("effectiveLogicalHeight", defaultObservation?.logicalHeight ?: 0)
            put("effectiveSizeTrust", effectiveSizeTrust(defaultObservation))
            put("topologyKind", classification.first)
            put("topologyConfidence", classification.second)
            put("mirrorInputRoute", MirrorInputRoute.resolve(context))
            // Not truncated, unlike the other debug strings.
            put("classificationDebug", buildString {
                append("public=").append(externalDisplays.map { it.displayId })
                append(" presentation=").append(presentationIds.sorted())
                append(" captureCanvas=").append(captureCanvasIds.sorted())
                append(" hiddenAct=").append(hiddenIds)
                append(" host=").append(host?.displayId ?: -1)
                append(" hasPresentationSink=").append(hasPresentationSink)
                append(" desktopModeActive=").append(desktopModeActive)
                append(" probeConfirmed=").append(probeLogical != null)
                append(" probe={").append(DisplayTopologyBridge.routedDisplayDiagnostics).append('}')
                append(" hiddenRoute=").append(hiddenRoute != null)
                append(" kind=").append(classification.first).append('/').append(classification.second)
                append(" target=").append(targetId)
                // Raw real metrics are printed beside the observed size so the two can be compared
                // in the output.
                val display0Raw = defaultDisplay?.let { realMetrics(it) }
                append(" display0Raw=").append(display0Raw?.widthPixels ?: -1).append('x').append(display0Raw?.heightPixels ?: -1)
                append(" display0Obs=").append(defaultObservation?.logicalWidth ?: -1).append('x').append(defaultObservation?.logicalHeight ?: -1)
                // sinkRaw appears only when exactly one external is a presentation display.
                presentationSinkForDebug(externalDisplays, presentationIds)?.let { sink ->
                    val raw = realMetrics(sink)
                    append(" sinkRaw=").append(raw.widthPixels).append('x').append(raw.heightPixels)
                }
            })
            put("appVersion", appVersion)
            put("androidRelease", Build.VERSION.RELEASE ?: "")
            put("androidSdk", Build.VERSION.SDK_INT)
            put("oemVersion", oemVersion())
            val osBrand = OsBrand.verdict()
            put("deviceModel", "${Build.MANUFACTURER}/${Build.BRAND}/${Build.MODEL}")
            put("osBrand", osBrand.brand)
            put("osBrandStrength", osBrand.strength)
            put("keepAliveMode", KeepAliveSettings.mode(context))
            put("keepAliveDebug", osBrand.evidence)
            put("panelDebug", panelDebug(defaultDisplay))
            put("inputDebug", inputDebug())
            put("touchViewport", touchViewportJson(readTouchViewport()))
            // The last argument is true only when display 0 was dropped from the live list but
            // recovered through getDisplay.
            put("displayFilterDebug", displayFilterDebug(
                displayList, validList.map { it.displayId }.toSet(), captureCanvasIds,
                defaultDisplay != null && validList.none { it.displayId == Display.DEFAULT_DISPLAY },
            ))
            put("trigger", trigger)
            put("buildId", Build.DISPLAY ?: "")
            put("buildIncremental", Build.VERSION.INCREMENTAL ?: "")
        }
    }

    /**
     * Matches on touchscreen source plus the ESP32 vendor and product ids. InputDevice.isEnabled
     * exists only from O_MR1, so older devices skip that check.
     */
    private fun isK2PadTouchscreen(device: InputDevice): Boolean = device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN) &&
        device.vendorId == Esp32VendorConnection.ESP32_VID &&
        device.productId == Esp32VendorConnection.ESP32_PID &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || device.isEnabled)

    fun readTouchViewport(): TouchViewport {
        // The getOrElse lambda returns from readTouchViewport itself, so a failed enumeration ends
        // with read_failed and 0 candidates.
        val candidates = runCatching {
            InputDevice.getDeviceIds().toList()
                .mapNotNull { InputDevice.getDevice(it) }
                .filter { isK2PadTouchscreen(it) }
        }.getOrElse { return TouchViewport(STATUS_READ_FAILED, 0, null) }
        return when {
            candidates.isEmpty() -> TouchViewport("none", 0, null)
            // With several matches, none is chosen; only the count is reported.
            candidates.size > 1 -> TouchViewport("multiple", candidates.size, null)
            else -> runCatching {
                val device = candidates.single()
                val x = device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN)
                val y = device.getMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_TOUCHSCREEN)
                // A missing X or Y range counts as a read failure with one candidate.
                if (x == null || y == null) {
                    TouchViewport(STATUS_READ_FAILED, 1, null)
                } else {
                    TouchViewport(
                        "ok",
                        1,
                        TouchViewport.Selected(
                            id = device.id,
                            name = device.name.orEmpty(),
                            sources = device.sources,
                            xMin = x.min.toDouble(),
                            xMax = x.max.toDouble(),
                            yMin = y.min.toDouble(),
                            yMax = y.max.toDouble(),
                        ),
                    )
                }
            }.getOrElse { TouchViewport(STATUS_READ_FAILED, 1, null) }
        }
    }

    /**
     * sources is written as hex and the ranges are rounded to three decimals. Field order in the
     * object does not affect readers.
     */
    private fun touchViewportJson(tv: TouchViewport): JSONObject = JSONObject().apply {
        put(
            "selected",
            tv.selected?.let {
                JSONObject().apply {
                    put("id", it.id)
                    put("name", it.name)
                    put("sources", Integer.toHexString(it.sources))
                    put("xMin", round3(it.xMin))
                    put("xMax", round3(it.xMax))
                    put("yMin", round3(it.yMin))
                    put("yMax", round3(it.yMax))
                }
            } ?: JSONObject.NULL,
        )
        put("candidates", tv.candidates)
        put("status", tv.status)
    }

    /**
     * Turns an inclusive maximum into an axis size by flooring and adding one. The 0.001 margin
     * stops float error from rounding down: 1279.0 gives 1280, and 1279.9995 floors as 1280 and
     * gives 1281.
     */
    internal fun touchRangeAxis(max: Double): Int = floor(max + 0.001).toInt() + 1

    /**
     * Only "ok" with both maxima gives a size key: xMax 1279 and yMax 799 give "1280x800|ok".
     * Every other case gives "-|" plus the status, e.g. "-|multiple".
     */
    internal fun touchViewportKey(status: String, xMax: Double?, yMax: Double?): String = when {
        status == "ok" && xMax != null && yMax != null -> "${touchRangeAxis(xMax)}x${touchRangeAxis(yMax)}|ok"
        else -> "-|$status"
    }

    /**
     * The default argument reads the live devices on every call.
     */
    fun touchViewportKey(tv: TouchViewport = readTouchViewport()): String = touchViewportKey(
        status = tv.status,
        xMax = tv.selected?.xMax,
        yMax = tv.selected?.yMax,
    )

    /**
     * Rebuilds the same key from a touchViewport JSON object. A null object or a missing status
     * becomes "absent". optDouble gives NaN for a missing field, which the isFinite check turns
     * into null, so {"status":"ok"} with no selected gives "-|ok".
     */
    fun touchViewportKey(json: JSONObject?): String {
        val selected = json?.optJSONObject("selected")
        return touchViewportKey(
            status = json?.optString("status", "absent") ?: "absent",
            xMax = selected?.optDouble("xMax")?.takeIf { it.isFinite() },
            yMax = selected?.optDouble("yMax")?.takeIf { it.isFinite() },
        )
    }

    /**
     * Rounds half up to three decimals, e.g. 1279.99951 becomes 1280.0.
     */
    private fun round3(v: Double): Double = Math.round(v * 1000.0) / 1000.0

    /**
     * Emits "id:STATE:WxH:outcome" per display, joined by "|" and cut to 200 characters. Outcomes
     * are checked in order, so the default fallback wins even for an invalid or off display. The
     * physical size is -1x-1 when the mode cannot be read.
     */
    private fun displayFilterDebug(
        displays: List<Display>,
        liveIds: Set<Int>,
        captureCanvasIds: Set<Int>,
        defaultFallback: Boolean,
    ): String = displays.joinToString("|") { display ->
        val mode = runCatching { display.mode }.getOrNull()
        val phys = "${mode?.physicalWidth ?: -1}x${mode?.physicalHeight ?: -1}"
        val outcome = when {
            display.displayId == Display.DEFAULT_DISPLAY && defaultFallback -> "default"
            !display.isValid -> "drop_invalid"
            display.state == Display.STATE_OFF -> "drop_off"
            display.displayId in captureCanvasIds -> "drop_canvas(${canvasEvidence(display)})"
            display.displayId in liveIds -> "kept"
            else -> "drop_unknown"
        }
        "${display.displayId}:${displayStateName(display.state)}:$phys:$outcome"
    }.take(MAX_DISPLAY_FILTER_DEBUG)

    /**
     * edid is "y" or "n" from deviceProductInfo, or "na" below S or when the read fails.
     */
    private fun canvasEvidence(display: Display): String {
        val edid = deviceProductInfoPresent(display)?.let { if (it) "y" else "n" } ?: "na"
        return "f=${Integer.toHexString(display.flags)},edid=$edid"
    }

    /**
     * Any state not listed, including STATE_UNKNOWN, prints "UNKNOWN".
     */
    private fun displayStateName(state: Int): String = when (state) {
        Display.STATE_OFF -> "OFF"
        Display.STATE_ON -> "ON"
        Display.STATE_DOZE -> "DOZE"
        Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
        Display.STATE_VR -> "VR"
        Display.STATE_ON_SUSPEND -> "ON_SUSPEND"
        else -> "UNKNOWN"
    }

    /**
     * Returns null when zero or several externals are presentation displays.
     */
    private fun presentationSinkForDebug(
        externalDisplays: List<Display>,
        presentationIds: Set<Int>,
    ): Display? = externalDisplays.singleOrNull { it.displayId in presentationIds }

    /**
     * Drops display 0, then sorts and joins, so [5, 0, 2] gives "2,5". With no externals the key
     * is an empty string.
     */
    internal fun externalSinkKey(liveIds: Collection<Int>): String = liveIds.filter { it != Display.DEFAULT_DISPLAY }.sorted().joinToString(",")

    /**
     * A null recorded key never counts as current.
     */
    internal fun probeConfirmationCurrent(recordedKey: String?, currentKey: String): Boolean = recordedKey != null && recordedKey == currentKey

    /**
     * Returns false only when a presentation sink exists, desktop mode is off and no probe is
     * confirmed; any other combination allows the hidden route.
     */
    internal fun shouldUseHiddenDesktopRoute(hasPresentationSink: Boolean, desktopModeActive: Boolean, probeConfirmed: Boolean = false): Boolean =
        !hasPresentationSink || desktopModeActive || probeConfirmed

    /**
     * The UI mode type is checked first; the settings keys are read only when it is not desk.
     */
    private fun isDesktopModeActive(context: Context): Boolean {
        val uiModeDesktop = runCatching {
            val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiMode?.currentModeType == Configuration.UI_MODE_TYPE_DESK
        }.getOrDefault(false)
        if (uiModeDesktop) return true
        return desktopModeSettingEnabled(context)
    }

    /**
     * Each key is read from both Global and System settings by desktopModeSettingEnabled.
     */
    internal val DESKTOP_MODE_SETTING_KEYS = listOf(
        "desktop_mode",
        "desktop_mode_enabled",
        "dex_mode",
        "dex_mode_enabled",
        "samsung_desktop_mode",
    )

    /**
     * A key counts when a Global or System string reads as enabled, or the Global value parses as
     * an int above 0. Missing keys or read errors count as not enabled.
     */
    private fun desktopModeSettingEnabled(context: Context): Boolean {
        val resolver = context.contentResolver
        return DESKTOP_MODE_SETTING_KEYS.any { key ->
            settingMeansEnabled(runCatching { Settings.Global.getString(resolver, key) }.getOrNull()) ||
                settingMeansEnabled(runCatching { Settings.System.getString(resolver, key) }.getOrNull()) ||
                (runCatching { Settings.Global.getInt(resolver, key) }.getOrNull() ?: 0) > 0
        }
    }

    /**
     * Trims and lowercases with Locale.ROOT, so " TRUE " is enabled while "2" or "yes" is not.
     */
    private fun settingMeansEnabled(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        return when (raw.trim().lowercase(Locale.ROOT)) {
            "1", "true", "on", "enabled" -> true
            else -> false
        }
    }

    /**
     * The masked UI mode type is checked first. The reflective read fails to false when the vendor
     * fields are absent.
     */
    internal fun isDesktopConfiguration(config: Configuration): Boolean {
        if ((config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_DESK) return true
        // Samsung DeX exposes its state through vendor fields on Configuration.
        return runCatching {
            val cls = config.javaClass
            val flag = cls.getField("SEM_DESKTOP_MODE_ENABLED").getInt(config)
            cls.getField("semDesktopModeEnabled").getInt(config) == flag
        }.getOrDefault(false)
    }

    /**
     * Protected-buffer or secure flags rule out a canvas, and so does the trusted bit when it is
     * readable. Otherwise a display is a canvas unless product info is known to be present, so
     * unknown (null) counts as a canvas. Flags 0 with null product info gives true.
     */
    internal fun isCaptureCanvasSignature(flags: Int, hasProductInfo: Boolean?, trustedFlagReadable: Boolean): Boolean {
        if ((flags and (Display.FLAG_SUPPORTS_PROTECTED_BUFFERS or Display.FLAG_SECURE)) != 0) return false
        if (trustedFlagReadable && (flags and DISPLAY_FLAG_TRUSTED) != 0) return false
        return hasProductInfo != true
    }

    /**
     * Besides the signature, a display must not be protected and must refuse a HOME activity
     * start; a display that accepts activities is never dropped as a canvas.
     */
    fun captureCanvasDisplayIds(context: Context, displays: List<Display>, protectedIds: Set<Int>): Set<Int> = displays.filter { it.displayId !in protectedIds && isCaptureCanvas(it) && !activityStartAllowed(context, it.displayId) }.map(Display::getDisplayId).toSet()

    /**
     * Display 0 is never a canvas. The trusted bit is treated as readable only from R on.
     */
    fun isCaptureCanvas(display: Display): Boolean {
        if (display.displayId == Display.DEFAULT_DISPLAY) return false
        return isCaptureCanvasSignature(display.flags, deviceProductInfoPresent(display), Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    }

    /**
     * Display.getDeviceProductInfo exists from S; below that, or if the call throws, the result is
     * null (unknown).
     */
    private fun deviceProductInfoPresent(display: Display): Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        runCatching { display.deviceProductInfo != null }.getOrNull()
    } else {
        null
    }

    /**
     * Returns kind and confidence from ordered rules. No externals means internal/high. A host on
     * a non-default display, or on the first external, means desktop/high. A presentation first
     * external means mirror/high unless desktop mode is on. An activity-capable first external
     * means desktop, which is high only with desktop mode on. Otherwise desktop/high with desktop
     * mode on, else mirror/low.
     */
    private fun classify(
        context: Context,
        host: HostWindow?,
        externals: List<Display>,
        presentationIds: Set<Int>,
    ): Pair<String, String> {
        if (externals.isEmpty() && host != null && host.displayId == Display.DEFAULT_DISPLAY) return "internal" to "high"
        if (externals.isEmpty() && host == null) return "internal" to "high"
        if (host != null && host.displayId != Display.DEFAULT_DISPLAY) return "desktop" to "high"
        // Unreachable empty case given the two checks above, but the elvis return keeps first
        // non-null.
        val first = externals.firstOrNull() ?: return "internal" to "high"
        if (host != null && host.displayId == first.displayId) return "desktop" to "high"
        val desktopModeActive = isDesktopModeActive(context)
        if (first.displayId in presentationIds) {
            return if (desktopModeActive) "desktop" to "high" else "mirror" to "high"
        }
        // An activity-capable first external is only "low" confidence desktop. Desktop mode being
        // active upgrades it to "high".
        if (activityStartAllowed(context, first.displayId)) return "desktop" to if (desktopModeActive) "high" else "low"
        if (desktopModeActive) return "desktop" to "high"
        return "mirror" to "low"
    }

    /**
     * Uses a HOME intent as a general probe. Below Q the API does not exist, so the result is
     * false, and a missing service or an exception also gives false.
     */
    internal fun activityStartAllowed(context: Context, displayId: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return runCatching {
            activityManager.isActivityStartAllowedOnDisplay(context, displayId, intent)
        }.getOrDefault(false)
    }

    /** Display ids not publicly listed on which this app's calibration activity may still be started. */
    fun hiddenActivityDisplayIds(context: Context, publicIds: Set<Int>): List<Int> {
        // isActivityStartAllowedOnDisplay exists only from Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return emptyList()
        // Probes with an explicit component in this app's package, not a HOME intent.
        val intent = Intent().setClassName(context.packageName, "com.daldevan.pad.calibration.CalibrationActivity")
        // One system call per unlisted id, up to 63 per snapshot; ids are returned in ascending
        // order.
        return (1..MAX_DISCOVERY_DISPLAY_ID)
            .filter { it !in publicIds }
            .filter { id ->
                runCatching {
                    activityManager.isActivityStartAllowedOnDisplay(context, id, intent)
                }.getOrDefault(false)
            }
    }

    /**
     * A host on a non-default display wins. Next, exactly one external is chosen if it accepts
     * activities or desktop mode is on. Otherwise, including with two or more externals, the
     * target is display 0.
     */
    private fun selectTarget(context: Context, host: HostWindow?, externals: List<Display>): Pair<Int, String> {
        host?.displayId?.takeIf { it != Display.DEFAULT_DISPLAY }?.let { return it to SOURCE_HOST_ACTIVITY }
        val single = externals.singleOrNull()
        if (single != null && (activityStartAllowed(context, single.displayId) || isDesktopModeActive(context))) {
            return single.displayId to SOURCE_PUBLIC_EXTERNAL
        }
        return Display.DEFAULT_DISPLAY to SOURCE_DEFAULT_DISPLAY
    }

    /**
     * "trusted" needs a positive logical width and height; a missing observation or a zero size
     * gives "unknown".
     */
    private fun effectiveSizeTrust(observation: DisplayObservation?): String =
        if (observation != null && observation.logicalWidth > 0 && observation.logicalHeight > 0) "trusted" else "unknown"

    /**
     * metricsDebug is written only when requested and present; the other fields are always
     * written.
     */
    private fun displayJson(display: DisplayObservation, includeMetricsDebug: Boolean = false): JSONObject = JSONObject().apply {
        put("displayId", display.displayId)
        put("name", display.name)
        put("flags", display.flags)
        put("state", display.state)
        put("physicalWidth", display.physicalWidth)
        put("physicalHeight", display.physicalHeight)
        put("logicalWidth", display.logicalWidth)
        put("logicalHeight", display.logicalHeight)
        put("rotation", display.rotation)
        put("densityDpi", display.densityDpi)
        put("refreshRate", display.refreshRate)
        put("presentationCandidate", display.presentationCandidate)
        display.metricsDebug?.takeIf { includeMetricsDebug }?.let { debug ->
            put("metricsDebug", JSONObject().apply {
                put("candidateSource", debug.candidateSource)
                put("candidateWidth", debug.candidateWidth)
                put("candidateHeight", debug.candidateHeight)
                put("legacyWidth", debug.legacyWidth)
                put("legacyHeight", debug.legacyHeight)
                put("expectedWidth", debug.expectedWidth)
                put("expectedHeight", debug.expectedHeight)
                put("orientationConsistent", debug.orientationConsistent)
                put("selectedSource", debug.selectedSource)
                put("panelQuarterTurnSuspect", debug.panelQuarterTurnSuspect)
                put("foreignMetricsRisk", debug.foreignMetricsRisk)
            })
        }
    }

    /**
     * Picks candidate metrics, takes physical size from the mode, converts rotation to degrees and
     * resolves the logical size against them. The raw inputs are kept in MetricsDebug.
     */
    fun observeDisplay(
        context: Context,
        display: Display,
        presentationCandidate: Boolean = false,
        foreignMetricsRisk: Boolean = false,
    ): DisplayObservation {
        val metrics = realMetrics(display)
        // On the default display, prefer the maximum window metrics over the raw metrics.
        val maxBounds = if (display.displayId == Display.DEFAULT_DISPLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                val windowManager = context.createDisplayContext(display)
                    .getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val bounds = windowManager.maximumWindowMetrics.bounds
                bounds.width() to bounds.height()
            }.getOrNull()
        } else {
            null
        }
        val mode = display.mode
        // A zero-sized bound falls back to the real-metrics value for that side only.
        val candidateWidth = maxBounds?.first?.takeIf { it > 0 } ?: metrics.widthPixels
        val candidateHeight = maxBounds?.second?.takeIf { it > 0 } ?: metrics.heightPixels
        // Without a mode, physical size equals the candidate, so resolveLogicalSize finds it
        // consistent whenever rotation is 0 or 180.
        val physicalWidth = mode?.physicalWidth ?: candidateWidth
        val physicalHeight = mode?.physicalHeight ?: candidateHeight
        val rotation = rotationDegrees(display.rotation)
        val size = resolveLogicalSize(candidateWidth, candidateHeight, physicalWidth, physicalHeight, rotation, foreignMetricsRisk)
        val quarterTurn = rotation == 90 || rotation == 270
        return DisplayObservation(
            displayId = display.displayId,
            name = display.name ?: "",
            flags = display.flags,
            state = display.state,
            physicalWidth = physicalWidth,
            physicalHeight = physicalHeight,
            logicalWidth = size.width,
            logicalHeight = size.height,
            rotation = rotation,
            densityDpi = metrics.densityDpi,
            refreshRate = (mode?.refreshRate ?: display.refreshRate).toDouble(),
            presentationCandidate = presentationCandidate,
            metricsDebug = MetricsDebug(
                candidateSource = if (maxBounds != null) "maximum_window_metrics" else "real_metrics",
                candidateWidth = candidateWidth,
                candidateHeight = candidateHeight,
                legacyWidth = metrics.widthPixels,
                legacyHeight = metrics.heightPixels,
                expectedWidth = if (quarterTurn) physicalHeight else physicalWidth,
                expectedHeight = if (quarterTurn) physicalWidth else physicalHeight,
                orientationConsistent = size.orientationConsistent,
                selectedSource = size.selectedSource,
                panelQuarterTurnSuspect = size.panelQuarterTurnSuspect,
                foreignMetricsRisk = foreignMetricsRisk,
            ),
        )
    }

    private fun hostJson(host: HostWindow): JSONObject = JSONObject().apply {
        put("windowDisplayId", host.displayId)
        put("windowBounds", rectJson(host.windowBounds))
        put("captureBounds", rectJson(host.captureBounds))
        put("fullscreen", host.fullscreen)
        put("focused", host.focused)
    }

    /**
     * Serialized as origin plus size, so Rect(10, 20, 110, 70) gives x=10, y=20, w=100, h=50.
     */
    private fun rectJson(r: Rect): JSONObject = JSONObject().apply {
        put("x", r.left)
        put("y", r.top)
        put("w", r.width())
        put("h", r.height())
    }

    /**
     * Each system property prints "-" when empty. Supported modes are de-duplicated by size and
     * cutout insets are added on Q or newer. The result is cut to 220 characters.
     */
    private fun panelDebug(display: Display?): String = buildString {
        append("sfOrient=").append(prop("ro.surface_flinger.primary_display_orientation"))
        append(" hwRot=").append(prop("ro.sf.hwrotation"))
        append(" panelOrient=").append(prop("ro.panel.orientation"))
        if (display != null) {
            val modes = runCatching {
                display.supportedModes
                    .map { "${it.physicalWidth}x${it.physicalHeight}" }
                    .distinct()
                    .joinToString("|")
            }.getOrNull().orEmpty()
            append(" modes=").append(modes.ifEmpty { "-" })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cutout = runCatching { display.cutout }.getOrNull()
                append(" cutout=").append(
                    cutout?.let { "${it.safeInsetLeft},${it.safeInsetTop},${it.safeInsetRight},${it.safeInsetBottom}" } ?: "-",
                )
            }
        }
    }.take(MAX_PANEL_DEBUG)

    /**
     * Lists touchscreen and mouse devices as "id:name:sources:vendor/product:xMaxxyMax", with
     * names cut to 20 characters. The touchscreen source is preferred for ranges, and a missing
     * range prints -1. Any failure gives an empty string before truncation.
     */
    private fun inputDebug(): String = runCatching {
        InputDevice.getDeviceIds().toList()
            .mapNotNull { InputDevice.getDevice(it) }
            .filter { it.supportsSource(InputDevice.SOURCE_TOUCHSCREEN) || it.supportsSource(InputDevice.SOURCE_MOUSE) }
            .joinToString("|") { device ->
                val source = if (device.supportsSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                    InputDevice.SOURCE_TOUCHSCREEN
                } else {
                    InputDevice.SOURCE_MOUSE
                }
                val x = device.getMotionRange(MotionEvent.AXIS_X, source)
                val y = device.getMotionRange(MotionEvent.AXIS_Y, source)
                buildString {
                    append(device.id).append(':').append(device.name.take(20))
                    append(':').append(Integer.toHexString(device.sources))
                    append(':').append(device.vendorId).append('/').append(device.productId)
                    append(':').append(x?.let { oneDecimal(it.max) } ?: "-1")
                    append('x').append(y?.let { oneDecimal(it.max) } ?: "-1")
                }
            }
    }.getOrDefault("").take(MAX_INPUT_DEBUG)

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale.
     */
    private fun oneDecimal(v: Float): String = String.format(Locale.US, "%.1f", v)

    /**
     * Empty property values print as "-".
     */
    private fun prop(key: String): String = OsBrand.systemProperty(key).ifEmpty { "-" }

    /**
     * Fills a fresh DisplayMetrics on each call, so results are never shared between displays.
     */
    private fun realMetrics(display: Display): DisplayMetrics = DisplayMetrics().also { display.getRealMetrics(it) }

    /** One UI version encoded as e.g. 50100 becomes "5.1". */
    private fun oemVersion(): String = runCatching {
        // An empty property gives "". A numeric value drops its last two digits, so 60101 gives
        // "6.1", and a non-numeric value is returned unchanged.
        val raw = OsBrand.systemProperty("ro.build.version.oneui")
        if (raw.isEmpty()) {
            ""
        } else {
            raw.toIntOrNull()?.let { "${it / 10000}.${it % 10000 / 100}" } ?: raw
        }
    }.getOrDefault("")

    /**
     * Maps Surface rotation constants to degrees; ROTATION_0 and any unknown value give 0.
     */
    private fun rotationDegrees(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
