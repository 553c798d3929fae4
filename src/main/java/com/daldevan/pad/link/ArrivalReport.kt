/*
 * Holds one sampling window's packet-arrival timing statistics and turns them into a JSONObject
 * whose keys are the property names spelled exactly, so renaming a property changes the wire
 * format too.
 */
package com.daldevan.pad.link

import org.json.JSONObject

/**
 * An arrival-diagnostics report: packet timing statistics for a sampling window,
 * serialized by toJson().
 */
data class ArrivalReport(
    val kind: String,
    val secs: Double,
    val packets: Long,
    val p50Ms: Double,
    val p95Ms: Double,
    val p99Ms: Double,
    val p999Ms: Double,
    val maxMs: Double,
    val gapsOver1p5t: Long,   // inter-packet gap > 1.5·T
    val gapsUnder0p5t: Long,  // gap < 0.5·T
    val gapsOver3t: Long,     // gap > 3·T
    val gapsOverTPlus4: Long, // gap > T + 4ms
    val seqMissing: Long,
    val edgesShow: Long,
    val edgesHide: Long,
    val hidePackets: Long,
    val edgesFlash: Long,
    val resumes: Long,
    val targetHz: Double,
    val readerLateMs: ReaderLateReport,
    val readerBlockedMs: ReaderLateReport,
) {
    /**
     * Builds a new JSONObject on each call; key order in the output is not guaranteed.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        // org.json rejects NaN and infinite doubles with a JSONException, so every Double field,
        // including the percentiles and targetHz, must be finite before serialising.
        put("secs", secs)
        put("packets", packets)
        put("p50Ms", p50Ms)
        put("p95Ms", p95Ms)
        put("p99Ms", p99Ms)
        put("p999Ms", p999Ms)
        put("maxMs", maxMs)
        put("gapsOver1p5t", gapsOver1p5t)
        put("gapsUnder0p5t", gapsUnder0p5t)
        put("gapsOver3t", gapsOver3t)
        put("gapsOverTPlus4", gapsOverTPlus4)
        put("seqMissing", seqMissing)
        put("edgesShow", edgesShow)
        put("edgesHide", edgesHide)
        put("hidePackets", hidePackets)
        put("edgesFlash", edgesFlash)
        put("resumes", resumes)
        put("targetHz", targetHz)
        // The two reader reports go in as nested objects built by their own toJson, not as
        // flattened keys.
        put("readerLateMs", readerLateMs.toJson())
        put("readerBlockedMs", readerBlockedMs.toJson())
    }
}
