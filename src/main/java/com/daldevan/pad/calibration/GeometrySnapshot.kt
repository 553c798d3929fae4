package com.daldevan.pad.calibration

/**
 * One geometry probe of the capture surface: the display's logical size ([wPx] × [hPx]) and
 * rotation, the capture root's size ([capW] × [capH]) and on-screen origin, the real screen size
 * and where the logical size came from.
 */
data class GeometrySnapshot(
    val displayId: Int,
    val wPx: Int,
    val hPx: Int,
    val rotation: Int,
    val capW: Int,
    val capH: Int,
    val windowLeft: Int,
    val windowTop: Int,
    val realW: Int,
    val realH: Int,
    val selectedSource: String,
    val resourceOrientation: Int,
    val displayEvidence: String,
) {
    /** One line for an error report: the sizes and origin the verdict was made from. */
    fun diagnostics(): String =
        "display=${wPx}x$hPx rotation=$rotation capture=${capW}x$capH at=$windowLeft,$windowTop " +
            "real=${realW}x$realH source=$selectedSource resourceOrientation=$resourceOrientation"
}

/** Outcome of [classifyGeometry]. */
enum class GeometryVerdict { READY, NOT_FULLSCREEN, TRANSPOSED, UNAVAILABLE }
