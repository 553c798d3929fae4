/*
 * Picks a delay by attempt index, clamped so later attempts stay at 30 s, then applies jitter
 * clamped to ±20%.
 */
package com.daldevan.pad.link

object ReconnectBackoff {
    // 首次立即重连，之后逐级退避，封顶 30s；实际延迟再叠加 ±20% 抖动。
    private val delaysMs = longArrayOf(0L, 500L, 1_000L, 2_000L, 5_000L, 10_000L, 30_000L)

    fun delayMs(attempt: Int, jitterPercent: Int): Long {
        val base = delaysMs[attempt.coerceIn(0, delaysMs.lastIndex)]
        val jitter = jitterPercent.coerceIn(-20, 20)
        // Integer math truncates: attempt 2 with jitter 15 gives 1_000 * 115 / 100 = 1_150 ms.
        return base * (100 + jitter) / 100
    }
}
