/*
 * Checks that ArrivalReport.toJson writes its counts as longs and nests two ReaderLateReport
 * objects under readerLateMs and readerBlockedMs. It also checks that ReaderLoopTiming.fromNanos
 * converts nanoseconds to milliseconds.
 */
package com.daldevan.pad.link

import org.junit.Assert.assertEquals
import org.junit.Test

class ArrivalReportTest {
    @Test
    fun `arrival report serializes with its nested reader reports`() {
        val late = ReaderLateReport(3, 1.5, 1.0, 2.0, 3.0, 4.0, 5.0)
        val timing = ReaderLoopTiming.fromNanos(2_500_000, -7)
        // 2,500,000 ns becomes 2.5 ms, and the negative -7 comes out as 0.0.
        assertEquals(ReaderLoopTiming(2.5, 0.0), timing)
        val json = ArrivalReport(
            "usb", 10.0, 600, 1.0, 2.0, 3.0, 4.0, 5.0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 60.0,
            late, late.copy(count = 9, max = timing.blockedMs),
        ).toJson()
        assertEquals(600L, json.get("packets"))
        assertEquals(10L, json.get("resumes"))
        assertEquals(1.5, json.getJSONObject("readerLateMs").getDouble("avg"), 0.0)
        assertEquals(9L, json.getJSONObject("readerBlockedMs").get("count"))
        assertEquals(2.5, json.getJSONObject("readerBlockedMs").getDouble("max"), 0.0)
    }
}
