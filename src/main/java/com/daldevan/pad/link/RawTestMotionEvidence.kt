/*
 * Immutable record of one motion sample: target label, event codes, pointer count, raw and local
 * coordinates, and millisecond times.
 */
package com.daldevan.pad.link

data class RawTestMotionEvidence(
    val target: String,
    val actionMasked: Int,
    val deviceId: Int,
    val source: Int,
    val toolType: Int,
    val pointerCount: Int,
    val rawX: Float,
    val rawY: Float,
    val x: Float,
    val y: Float,
    val eventTimeMs: Long,
    val downTimeMs: Long,
)
