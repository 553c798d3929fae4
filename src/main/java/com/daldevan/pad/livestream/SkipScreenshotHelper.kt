package com.daldevan.pad.livestream

import android.util.Log
import android.view.SurfaceControl
import android.view.View
import android.view.ViewTreeObserver
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Hides a [View]'s surface from screenshots and screen recordings by invoking the
 * hidden `SurfaceControl.Transaction.setSkipScreenshot(SurfaceControl, boolean)`
 * obtained through [LiveStreamCapability]. If the method is missing or keeps
 * failing, capture exclusion is abandoned and the helper stops.
 *
 * The flag is applied from a pre-draw listener, so it is scheduled before the
 * frame is drawn. On attach and on surface creation or replacement the applied
 * state is reset and the view is invalidated, so the next pre-draw applies the
 * flag to the new surface. Surface changes are observed through the hidden
 * `addSurfaceChangedCallback`; when that cannot be registered, the flag is
 * re-applied on every pre-draw instead.
 */
class SkipScreenshotHelper(private val view: View) {

    private var started = false

    // Once stopped, never restart: listeners and the surface callback are removed for good.
    private var stopped = false

    /** Whether the skip flag was last applied; while set (and not polling), pre-draw does nothing. */
    private var applied = false

    /** Consecutive failures of the hidden-method invoke. */
    private var consecutiveInvokeFailures = 0

    /**
     * Exceptions are swallowed so that a failure here never breaks drawing.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        runCatching { onPreDraw() }
        // Never cancel the draw
        true
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            runCatching { onAttached() }
        }

        override fun onViewDetachedFromWindow(v: View) {
            runCatching { onDetached() }
        }
    }

    /** Set when the surface-changed callback is registered: callback, its owner (the root surface control) and the remove method. */
    private var surfaceCallback: Any? = null
    private var surfaceCallbackOwner: Any? = null
    private var removeCallbackMethod: Method? = null

    /**
     * Set when the surface-changed callback could not be registered; the flag is
     * then re-applied on every pre-draw.
     */
    private var pollingMode = false

    /**
     * Registers the attach and pre-draw listeners and, if the view is already
     * attached, starts right away. Does nothing once started or after [stop].
     */
    fun start() {
        if (started || stopped) return
        started = true
        view.addOnAttachStateChangeListener(attachListener)
        runCatching {
            val observer = view.viewTreeObserver
            if (observer.isAlive) observer.addOnPreDrawListener(preDrawListener)
        }
        // The attach listener fires only for future attaches, so the current attachment is handled
        // directly.
        if (view.isAttachedToWindow) onAttached()
    }

    /**
     * Stops listening and unregisters the surface callback without clearing the
     * skip flag. Idempotent; afterwards [start] is a no-op.
     */
    fun stop() {
        stopInternal(revertSkip = false)
    }

    /**
     * [stop] plus clearing the skip flag and invalidating the view so it is
     * redrawn without it.
     */
    fun stopAndRevert() {
        stopInternal(revertSkip = true)
    }

    private fun stopInternal(revertSkip: Boolean) {
        if (stopped) return
        if (revertSkip) {
            runCatching { applySkip(false) }
            // Redraw so the cleared flag takes effect
            runCatching { view.invalidate() }
        }
        stopped = true
        started = false
        applied = false
        runCatching { view.removeOnAttachStateChangeListener(attachListener) }
        runCatching {
            val observer = view.viewTreeObserver
            if (observer.isAlive) observer.removeOnPreDrawListener(preDrawListener)
        }
        unregisterSurfaceCallback()
    }

    private fun onAttached() {
        if (stopped) return
        // A new window gets a fresh budget of failures and a fresh surface, so the flag must be
        // applied again.
        applied = false
        consecutiveInvokeFailures = 0
        // A new window has an observer of its own, so the pre-draw listener moves there; removed
        // first, as attaching merges in the listeners added while detached.
        runCatching {
            view.viewTreeObserver.run {
                removeOnPreDrawListener(preDrawListener)
                addOnPreDrawListener(preDrawListener)
            }
        }
        registerSurfaceCallbackIfPossible()
        view.invalidate()
    }

    private fun onDetached() {
        if (stopped) return
        applied = false
        // Still the window's observer here: the listener leaves it, so stop() while detached has
        // nothing left on it.
        runCatching { view.viewTreeObserver.removeOnPreDrawListener(preDrawListener) }
        // The root surface may not outlive the window, so the callback is dropped here and
        // registered again on the next attach.
        unregisterSurfaceCallback()
    }

    private fun onPreDraw() {
        if (stopped || !started) return
        // Apply or retry while the flag has not landed; in polling mode, on every frame.
        if (applied && !pollingMode) return
        // Only while capture exclusion is active and the view is attached.
        if (CaptureExclusion.isActive() && view.isAttachedToWindow) applySkip(true)
    }

    private fun applySkip(skip: Boolean) {
        val method = LiveStreamCapability.skipScreenshotMethod()
        if (method == null) {
            // A missing method while clearing is ignored; only setting the flag abandons capture
            // exclusion.
            if (skip) giveUp("no_method")
            return
        }
        val surfaceControl = LiveStreamCapability.resolveSurfaceControl(view)
        if (surfaceControl == null) {
            // No surface yet: retry on a later pre-draw instead of abandoning.
            if (skip) applied = false
            return
        }
        val rootSurface = view.rootSurfaceControl
        val transaction = SurfaceControl.Transaction()
        var scheduledOnSurface = false
        try {
            method.invoke(transaction, surfaceControl, skip)
            // Apply the transaction together with the next draw when possible
            if (rootSurface != null) {
                rootSurface.applyTransactionOnDraw(transaction)
                scheduledOnSurface = true
            } else {
                // Fallback: apply directly without draw synchronization
                transaction.apply()
            }
            consecutiveInvokeFailures = 0
            applied = skip
        } catch (t: Throwable) {
            if (!skip) {
                Log.w(TAG, "clearSkipScreenshot failed", t)
            } else {
                // The logged count is this failure's number in the current run, e.g. "(3)" for the
                // third in a row; the fifth triggers a give-up.
                Log.w(TAG, "setSkipScreenshot failed (${consecutiveInvokeFailures + 1})", t)
                // Too many consecutive failures: give up on capture exclusion.
                if (++consecutiveInvokeFailures >= MAX_INVOKE_FAILURES) giveUp("invoke_failed")
            }
        } finally {
            // Once handed to applyTransactionOnDraw the transaction belongs to the root surface,
            // so it is closed here only when it was applied directly or never scheduled.
            if (!scheduledOnSurface) runCatching { transaction.close() }
        }
    }

    /**
     * On the UI thread: abandons capture exclusion and stops this helper, so no
     * further hidden calls are made.
     */
    private fun giveUp(reason: String) {
        applied = false
        // Deferred to a later UI-thread turn rather than stopping inside the current pre-draw or
        // apply call; the stopped check keeps a second queued give-up from abandoning twice.
        view.post {
            if (stopped) return@post
            CaptureExclusion.abandon(reason)
            stop()
        }
    }

    private fun registerSurfaceCallbackIfPossible() {
        if (surfaceCallback != null) return
        try {
            val rootSurface = view.rootSurfaceControl ?: run {
                onCallbackRegisterFailed()
                return
            }
            val callbackInterface =
                Class.forName("android.view.ViewRootImpl\$SurfaceChangedCallback")
            // Both add and remove must be available before a proxy callback is registered.
            val removeMethod = LiveStreamCapability.findMethodInHierarchy(
                rootSurface.javaClass,
                "removeSurfaceChangedCallback",
                callbackInterface,
            ) ?: run {
                onCallbackRegisterFailed()
                return
            }
            val addMethod = LiveStreamCapability
                .findMethodInHierarchy(
                    rootSurface.javaClass,
                    "addSurfaceChangedCallback",
                    callbackInterface,
                )
                ?: run {
                    onCallbackRegisterFailed()
                    return
                }
            // The proxy answers toString, hashCode and equals itself with identity semantics, so
            // the callback list can find and remove it; every other callback method returns null,
            // as the surface callbacks are void.
            val proxy = Proxy.newProxyInstance(
                callbackInterface.classLoader,
                arrayOf(callbackInterface),
            ) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "SkipScreenshotHelper\$SurfaceChangedCallback"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.firstOrNull()
                    else -> {
                        runCatching { onSurfaceChanged(method.name) }
                        null
                    }
                }
            }
            // The fields are set only after add succeeds, so unregistering never tries to remove a
            // callback that was not added.
            addMethod.invoke(rootSurface, proxy)
            surfaceCallback = proxy
            // The owner is kept so removal targets the object the callback was added to, even if
            // the view's root surface control is later gone or different.
            surfaceCallbackOwner = rootSurface
            removeCallbackMethod = removeMethod
            // A successful registration leaves polling mode entered after an earlier failure.
            pollingMode = false
        } catch (t: Throwable) {
            Log.w(TAG, "surface callback register failed", t)
            onCallbackRegisterFailed()
        }
    }

    /** Without the callback, fall back to re-applying on every pre-draw. */
    private fun onCallbackRegisterFailed() {
        pollingMode = true
    }

    /**
     * Each state change is posted so it runs on the view's UI thread, like pre-draw, and is
     * dropped if the helper has stopped in the meantime.
     */
    private fun onSurfaceChanged(name: String) {
        if (stopped) return
        when (name) {
            "surfaceCreated" -> {
                // A new surface has no skip flag: reset and redraw so the next
                // pre-draw applies it.
                view.post {
                    if (stopped) return@post
                    applied = false
                    view.invalidate()
                }
            }
            "surfaceDestroyed" -> view.post {
                if (stopped) return@post
                applied = false
            }
            // A replaced surface needs the flag again as well; other callbacks are ignored.
            "surfaceReplaced" -> view.post {
                if (stopped) return@post
                applied = false
                view.invalidate()
            }
        }
    }

    private fun unregisterSurfaceCallback() {
        val callback = surfaceCallback ?: return
        val owner = surfaceCallbackOwner
        val removeMethod = removeCallbackMethod
        // Fields are cleared before the remove call, so a throwing remove still leaves the helper
        // unregistered and the next attach registers afresh.
        surfaceCallback = null
        surfaceCallbackOwner = null
        removeCallbackMethod = null
        if (owner != null && removeMethod != null) {
            runCatching { removeMethod.invoke(owner, callback) }
        }
    }

    companion object {
        private const val TAG = "SkipScreenshot"
        private const val MAX_INVOKE_FAILURES = 5
    }
}
