/*
 * Holds a lateness summary of a count, mean, percentile fields p50 through p999 and a maximum, and
 * serialises it into a JSONObject keyed by the property names.
 */
package com.daldevan.pad.link

import org.json.JSONException
import org.json.JSONObject

data class ReaderLateReport(
    val count: Long,
    val avg: Double,
    val p50: Double,
    val p95: Double,
    val p99: Double,
    val p999: Double,
    val max: Double,
) {
    /**
     * JSONObject.put rejects NaN or infinite doubles with JSONException, which reaches the caller.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("count", count)
        put("avg", avg)
        put("p50", p50)
        put("p95", p95)
        put("p99", p99)
        put("p999", p999)
        put("max", max)
    }
}
