/*
 * Immutable value holder for one geometry reading: sizes, rotation, display id, window bounds, a
 * selected source label and a fullscreen flag.
 */
package com.daldevan.pad.link

data class RawTestGeometryEvidence(
    val wPx: Int,
    val hPx: Int,
    val rotation: Int,
    val capW: Int,
    val capH: Int,
    val displayId: Int,
    val windowLeft: Int,
    val windowTop: Int,
    val windowRight: Int,
    val windowBottom: Int,
    val realW: Int,
    val realH: Int,
    val selectedSource: String,
    val resourceOrientation: Int,
    val notFullscreen: Boolean,
)
