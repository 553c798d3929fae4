package com.daldevan.pad.link

/**
 * A device-side arrival-diagnostics control request.
 */
data class ArrivalDiagRequest(
    val command: String,
    val requestId: String?,
    val targetHz: Double?,
)
