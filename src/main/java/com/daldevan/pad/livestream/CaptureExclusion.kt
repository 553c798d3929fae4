/*
 * Keeps a weak set of added window views and, while the switch is on and the platform method is
 * usable, gives each view a SkipScreenshotHelper on Android 12+ so that its surface is left out of
 * capture. Window code calls beforeAdd, then afterAdd around adding a view, and beforeRemove
 * before removing it. When the setting changes, syncAttachedWindows installs or reverts helpers on
 * the tracked views that are still attached. A view's helper lives in the view's own tag, and
 * abandon makes isActive false from then on.
 */
package com.daldevan.pad.livestream

import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.daldevan.pad.R
import java.util.Collections
import java.util.WeakHashMap

/**
 * 在开关打开且设备支持时，把应用的窗口排除出屏幕录制/截屏。
 *
 *  - [beforeAdd]：在 WindowManager.addView 之前给 LayoutParams 加上窗口标志。
 *  - [afterAdd]：在 addView 之后记录该 View，并在 Android 12+ 上装 SkipScreenshotHelper。
 *  - [beforeRemove]：removeView 前移除记录并停 helper。
 *  - [syncAttachedWindows]：开关切换时同步所有仍 attach 的窗口。
 *  - [abandon]：一次性禁用本功能。
 */
object CaptureExclusion {
    private const val TAG = "CaptureExclusion"

    /**
     * Once set, this never resets, so isActive stays false for the rest of the process.
     */
    @Volatile private var abandoned = false

    /**
     * Weak keys let a view that is dropped without beforeRemove be collected; every access locks
     * on the set itself.
     */
    private val attachedViews: MutableSet<View> =
        Collections.newSetFromMap(WeakHashMap())

    fun isActive(): Boolean =
        !abandoned && LiveStreamSettings.isEnabled() && LiveStreamCapability.isUsable()

    fun beforeAdd(params: WindowManager.LayoutParams) {
        if (!isActive()) return
        runCatching {
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        }.onFailure { Log.w(TAG, "flag apply failed", it) }
    }

    fun afterAdd(view: View) {
        // Loads the stored switch on the first add, so isActive below does not fall back to the
        // default of off.
        LiveStreamSettings.hydrate(view.context)
        // The view is recorded even below Android 12 or while inactive, so a later sync can still
        // reach it.
        synchronized(attachedViews) { attachedViews.add(view) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (!isActive()) return
        runCatching {
            attachHelper(view)
        }.onFailure { Log.w(TAG, "afterAdd failed", it) }
    }

    fun beforeRemove(view: View) {
        synchronized(attachedViews) { attachedViews.remove(view) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // A plain stop without revert, since the window is going away; any exception is swallowed.
        runCatching { detachHelper(view, revertSkip = false) }
    }

    /** 开关切换时同步所有仍 attach 的窗口：开 → 装 helper；关 → 撤 helper 并还原。 */
    fun syncAttachedWindows() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Copies under the lock so that helpers start and stop outside it.
        val snapshot = synchronized(attachedViews) { attachedViews.toList() }
        for (view in snapshot) {
            runCatching { syncOne(view) }.onFailure { Log.w(TAG, "sync failed", it) }
        }
    }

    fun abandon(reason: String) {
        if (abandoned) return
        abandoned = true
        Log.i(TAG, "capture exclusion abandoned: $reason")
    }

    private fun syncOne(view: View) {
        if (!view.isAttachedToWindow) return
        if (isActive()) {
            // The view already has a helper, so it is left running rather than restarted.
            if (view.getTag(R.id.tag_live_stream_helper) is SkipScreenshotHelper) return
            attachHelper(view)
        } else {
            // Reverting undoes the skip on a window that stays on screen after the switch is
            // turned off.
            detachHelper(view, revertSkip = true)
        }
    }

    private fun attachHelper(view: View) {
        (view.getTag(R.id.tag_live_stream_helper) as? SkipScreenshotHelper)?.stop()
        val helper = SkipScreenshotHelper(view)
        view.setTag(R.id.tag_live_stream_helper, helper)
        helper.start()
    }

    private fun detachHelper(view: View, revertSkip: Boolean) {
        val helper = view.getTag(R.id.tag_live_stream_helper) as? SkipScreenshotHelper ?: return
        if (revertSkip) helper.stopAndRevert() else helper.stop()
        // Clearing the tag lets syncOne attach a fresh helper later.
        view.setTag(R.id.tag_live_stream_helper, null)
    }
}
