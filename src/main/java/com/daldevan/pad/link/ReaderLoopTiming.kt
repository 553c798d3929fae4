/*
 * Holds two reader-loop durations in milliseconds, built from nanosecond counts by fromNanos.
 */
package com.daldevan.pad.link

data class ReaderLoopTiming(
    val blockedMs: Double,
    val offListenMs: Double,
) {
    companion object {
        /**
         * Negative inputs clamp to 0, and 2_500_000 ns yields 2.5 ms.
         */
        fun fromNanos(blockedNs: Long, offListenNs: Long): ReaderLoopTiming = ReaderLoopTiming(
            blockedMs = blockedNs.coerceAtLeast(0L) / 1_000_000.0,
            offListenMs = offListenNs.coerceAtLeast(0L) / 1_000_000.0,
        )
    }
}
