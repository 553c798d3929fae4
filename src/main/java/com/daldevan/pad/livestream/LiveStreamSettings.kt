/*
 * Keeps the live-stream blocking switch in private SharedPreferences and mirrors it in memory, so
 * that CaptureExclusion can read it without a Context. Changing the switch saves it
 * asynchronously, updates the cache, and then resyncs the attached windows.
 */
package com.daldevan.pad.livestream

import android.content.Context

/**
 * “阻止直播”总开关（默认关）。
 *
 * 控制 [CaptureExclusion] 是否给窗口加标志并装 SkipScreenshotHelper；
 * 切换时同步所有已 attach 的窗口。
 */
object LiveStreamSettings {
    private const val PREFS = "k2pad_livestream"
    private const val KEY_ENABLED = "enabled"
    private const val DEFAULT_ENABLED = false

    /**
     * Null until hydrate or setEnabled runs; until then isEnabled reports false.
     */
    @Volatile private var cached: Boolean? = null

    fun hydrate(context: Context) {
        // Only the first load reads the preferences, and later calls keep the cached value even if
        // the stored value changes.
        if (cached != null) return
        cached = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, DEFAULT_ENABLED)
    }

    fun isEnabled(): Boolean = cached ?: DEFAULT_ENABLED

    fun enabled(context: Context): Boolean {
        hydrate(context)
        return isEnabled()
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
        // The cache is updated before the sync, so isActive sees the new value.
        cached = enabled
        CaptureExclusion.syncAttachedWindows()
    }
}
