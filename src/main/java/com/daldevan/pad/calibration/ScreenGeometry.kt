package com.daldevan.pad.calibration

/**
 * Pure geometry/classification — unit-testable, no Android dependency.
 */

/** Sign of the axis delta; 0 if equal (square screens give no signal). */
private fun axisSign(a: Int, b: Int): Int = a.compareTo(b).coerceIn(-1, 1)

/**
 * Classifies a geometry probe: the content rect (capW × capH at windowLeft/windowTop)
 * against the full container (wPx × hPx). Opposite non-zero axis signs on a content
 * rect that does not fit inside the container → TRANSPOSED. Square screen → the
 * orientation check is inert.
 */
fun classifyGeometry(snapshot: GeometrySnapshot?, fullscreenRatio: Float): GeometryVerdict {
    // A missing probe and a degenerate size both yield UNAVAILABLE rather than a guess.
    if (snapshot == null) return GeometryVerdict.UNAVAILABLE
    val wPx = snapshot.wPx
    val hPx = snapshot.hPx
    val capW = snapshot.capW
    val capH = snapshot.capH
    if (wPx <= 0 || hPx <= 0 || capW <= 0 || capH <= 0) return GeometryVerdict.UNAVAILABLE
    val cwSign = axisSign(wPx, hPx)
    val wwSign = axisSign(capW, capH)
    // The content rect lies entirely within the container.
    val fullscreen = snapshot.windowLeft in 0L..(wPx - capW) && snapshot.windowTop in 0L..(hPx - capH)
    // Opposite signs only count outside the container; a square side (sign 0) never yields
    // TRANSPOSED.
    val transposedGeom = !fullscreen &&
        (cwSign != 0 && wwSign != 0 && cwSign != wwSign)
    // TRANSPOSED is checked before the ratio gate.
    if (transposedGeom) return GeometryVerdict.TRANSPOSED
    // The content must cover at least fullscreenRatio of the container on both axes.
    val fullscreenGate =
        capW >= wPx * fullscreenRatio && capH >= hPx * fullscreenRatio
    // Example with ratio 0.9 on a 1080×2400 container: content 1000×2200 passes (972, 2160) →
    // READY.
    return if (fullscreenGate) GeometryVerdict.READY else GeometryVerdict.NOT_FULLSCREEN
}

/** The content rect and container must also match the requested orientation:
 * portrait ⇒ content portrait; any landscape state ⇒ content landscape. */
fun matchesTarget(snapshot: GeometrySnapshot, target: String?): Boolean = when (target) {
    "portrait" -> snapshot.capH >= snapshot.capW && snapshot.hPx >= snapshot.wPx
    "reverseLandscape", "landscape" ->
        snapshot.capW >= snapshot.capH && snapshot.wPx >= snapshot.hPx
    else -> true // no known target — nothing to match against
}
