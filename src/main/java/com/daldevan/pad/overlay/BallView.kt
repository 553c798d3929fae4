/*
 * Draws a black disc with a translucent white ring and a logo clipped to the disc, and moves its
 * own overlay window by editing the shared layout params and passing them to the window manager.
 * On touch down it records the raw pointer and the window position, and it pulls a docked ball
 * fully on screen. Movement past touch slop becomes a drag. On release it opens the main activity
 * if there was no drag, then settles. Settling clamps the ball to the screen, leaves it free near
 * any corner, and otherwise animates it to a negative-offset dock on the left or top edge, saving
 * the result through KeepAliveSettings. applyPersistedPosition reads those same saved values back,
 * so it belongs before the view is first shown.
 */
package com.daldevan.pad.overlay

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import com.daldevan.pad.MainActivity
import com.daldevan.pad.R
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The keep-alive "ball": a black circle with the app logo, draggable
 * freely, and docking at the top/left edge (docked positions are NEGATIVE
 * coordinates, so only part of the ball sticks out from the screen edge).
 * Tapping the ball opens the app. Expands fully while being touched so
 * nothing is clipped during a drag.
 */
class BallView(
    context: Context,
    private val windowManager: WindowManager,
    private val layoutParams: WindowManager.LayoutParams,
    private val sizePx: Int,
    private val indentPx: Int,
    private val borderPx: Int,
) : View(context) {

    /**
     * FREE keeps the clamped on-screen coordinates, while LEFT and TOP move x or y to -indentPx.
     */
    private enum class Dock { LEFT, TOP, FREE }

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // An alpha of 153 out of 255 makes the ring roughly 60% opaque white.
        color = Color.argb(153, 255, 255, 255)
        style = Paint.Style.STROKE
        // The floor keeps the ring at least one pixel wide even when borderPx is zero or negative.
        strokeWidth = borderPx.toFloat().coerceAtLeast(1f)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }

    // Decoded once; null if decoding fails.
    private val logo: Bitmap? = runCatching {
        BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher_foreground)
    }.getOrNull()

    /**
     * A pointer must move more than this many pixels on either axis to count as a drag; anything
     * less, released, is a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    // Touch-down reference state (raw screen coords + layout params at that moment).
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * These are captured after expandFully, so drag deltas start from the on-screen position
     * rather than the negative docked one.
     */
    private var downParamX = 0
    private var downParamY = 0
    private var dragging = false
    /**
     * This is kept so a new touch or a new snap can cancel an animation that would otherwise keep
     * writing layoutParams.
     */
    private var snapAnimator: ValueAnimator? = null

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val cx = w / 2f
        val cy = h / 2f
        // The smaller side sets the radius, so the circle fits inside a non-square view.
        val radius = min(w, h) / 2f
        val ringWidth = borderPaint.strokeWidth
        // Example: a 48 px view with a 2 px border gives radius 24 and fill radius 22, and the
        // ring is stroked at 23 so it covers 22 to 24.
        val fillRadius = (radius - ringWidth).coerceAtLeast(1f)

        // The fill stops where the ring begins; the ring occupies the
        // outermost band of the circle inside the view bounds.
        canvas.drawCircle(cx, cy, fillRadius, fillPaint)
        // A stroke is centred on its path, so moving in by half its width puts the outer edge
        // exactly on the bounds.
        val ringRadius = (radius - ringWidth / 2f).coerceAtLeast(1f)
        canvas.drawCircle(cx, cy, ringRadius, borderPaint)

        // Without a decoded logo, only the disc and ring are drawn.
        val bmp = logo ?: return
        clipPath.reset()
        clipPath.addCircle(cx, cy, fillRadius, Path.Direction.CW)
        canvas.save()
        // Clipping to the fill circle trims the square bitmap's corners so the logo never paints
        // over the ring.
        canvas.clipPath(clipPath)
        val logoRect = RectF(cx - fillRadius, cy - fillRadius, cx + fillRadius, cy + fillRadius)
        // A null source rect scales the whole bitmap into the fill circle's bounding square.
        canvas.drawBitmap(bmp, null, logoRect, null)
        canvas.restore()
    }

    /**
     * One path is reused and reset on each draw, and it is initialised at construction, before any
     * draw can happen.
     */
    private val clipPath = Path()

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cancelling still fires onAnimationEnd, so a dock that was under way is still
                // saved before the new touch takes over.
                snapAnimator?.cancel()
                snapAnimator = null
                downRawX = event.rawX
                downRawY = event.rawY
                dragging = false
                // Expand fully while touched so the ball isn't clipped during drag.
                expandFully()
                // This snapshot is taken after expandFully, because reading first would keep the
                // negative docked offset.
                downParamX = layoutParams.x
                downParamY = layoutParams.y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.rawX - downRawX
                val dy = event.rawY - downRawY
                // Once set, dragging stays true until the next down, even if the pointer comes
                // back inside the slop.
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true
                }
                if (dragging) {
                    val metrics = screenMetrics()
                    // Drags are clamped to 0 through screen width minus size, so negative docked
                    // coordinates come only from the snap animation.
                    layoutParams.x = (downParamX + dx.roundToInt())
                        .coerceIn(0, (metrics.widthPixels - sizePx).coerceAtLeast(0))
                    layoutParams.y = (downParamY + dy.roundToInt())
                        .coerceIn(0, (metrics.heightPixels - sizePx).coerceAtLeast(0))
                    // A failed window update, such as on a detached view, is ignored and the drag
                    // continues.
                    runCatching { windowManager.updateViewLayout(this, layoutParams) }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // CANCEL never opens the app, and neither does any touch that became a drag.
                if (!dragging && event.actionMasked == MotionEvent.ACTION_UP) {
                    openMainActivity()
                }
                // This also runs after a tap, so a ball that expandFully pulled out can snap back
                // to its dock.
                settleAfterRelease()
                return true
            }
        }
        // Actions not handled above, such as extra pointers, fall through to the default View
        // handling.
        return super.onTouchEvent(event)
    }

    /** Apply the persisted docking/position before showing. */
    fun applyPersistedPosition() {
        val metrics = screenMetrics()
        val maxX = (metrics.widthPixels - sizePx).coerceAtLeast(0)
        val maxY = (metrics.heightPixels - sizePx).coerceAtLeast(0)
        // Default: right edge, vertically centred.
        val defaultY = (maxY / 2).coerceAtLeast(0)
        // Saved values are clamped again because the current screen may be smaller than when they
        // were stored.
        val savedX = KeepAliveSettings.ballX(context, maxX).coerceIn(0, maxX)
        val savedY = KeepAliveSettings.ballY(context, defaultY).coerceIn(0, maxY)
        // Any edge value other than "left" or "top", including "free", places the ball at its
        // saved coordinates.
        when (KeepAliveSettings.ballEdge(context)) {
            "left" -> {
                // For a left dock, the saved x is ignored and only y is restored.
                layoutParams.x = -indentPx
                layoutParams.y = savedY
            }
            "top" -> {
                layoutParams.x = savedX
                layoutParams.y = -indentPx
            }
            else -> {
                layoutParams.x = savedX
                layoutParams.y = savedY
            }
        }
    }

    private fun expandFully() {
        var changed = false
        // Only a negative coordinate, meaning a docked ball, is reset, so a free ball causes no
        // window update.
        if (layoutParams.x < 0) { layoutParams.x = 0; changed = true }
        if (layoutParams.y < 0) { layoutParams.y = 0; changed = true }
        if (changed) runCatching { windowManager.updateViewLayout(this, layoutParams) }
    }

    private fun settleAfterRelease() {
        val metrics = screenMetrics()
        val maxX = (metrics.widthPixels - sizePx).coerceAtLeast(0)
        val maxY = (metrics.heightPixels - sizePx).coerceAtLeast(0)
        // Clamping also removes a docked negative offset that a touch without a drag left in
        // place.
        val x = layoutParams.x.coerceIn(0, maxX)
        val y = layoutParams.y.coerceIn(0, maxY)
        layoutParams.x = x
        layoutParams.y = y
        // Example: with a 100 px ball, the range is 200; a centre at (150, 900) on a 1080×2340
        // screen is near the left edge only, so the ball docks left.
        val cx = x + sizePx / 2f
        val cy = y + sizePx / 2f
        val snapRange = snapRangePx.toFloat()

        // The corner test comes first, so a ball released near any corner stays free instead of
        // docking.
        if (nearAnyCorner(cx, cy, metrics.widthPixels.toFloat(), metrics.heightPixels.toFloat(), snapRange)) {
            persistFree(x, y)
            return
        }

        val nearLeft = cx <= snapRange
        val nearTop = cy <= snapRange
        val dock = when {
            nearLeft && nearTop -> if (cx <= cy) Dock.LEFT else Dock.TOP
            nearLeft -> Dock.LEFT
            nearTop -> Dock.TOP
            else -> Dock.FREE
        }

        when (dock) {
            // A left dock saves x as 0; the negative indent is re-applied by
            // applyPersistedPosition.
            Dock.LEFT -> animateTo(-indentPx, y) {
                KeepAliveSettings.setBallPosition(context, "left", 0, y)
            }
            Dock.TOP -> animateTo(x, -indentPx) {
                KeepAliveSettings.setBallPosition(context, "top", x, 0)
            }
            Dock.FREE -> persistFree(x, y)
        }
    }

    /**
     * Docking triggers when the ball's centre is within two ball sizes of the left or top edge.
     */
    private val snapRangePx: Int get() = sizePx * 2

    private fun persistFree(x: Int, y: Int) {
        KeepAliveSettings.setBallPosition(context, "free", x, y)
        // This pushes the clamped coordinates set in settleAfterRelease to the window.
        runCatching { windowManager.updateViewLayout(this, layoutParams) }
    }

    private fun animateTo(targetX: Int, targetY: Int, onEnd: () -> Unit) {
        snapAnimator?.cancel()
        val startX = layoutParams.x
        val startY = layoutParams.y
        // When the ball is already at the target, the save callback runs at once with no
        // animation.
        if (startX == targetX && startY == targetY) {
            onEnd()
            return
        }
        snapAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 150L
            interpolator = DecelerateInterpolator()
            addUpdateListener { value ->
                val ratio = value.animatedValue as Float
                // Example: moving from x 40 to a target of -30 at ratio 0.5 gives 40 - 35 = 5.
                layoutParams.x = (startX + (targetX - startX) * ratio).roundToInt()
                layoutParams.y = (startY + (targetY - startY) * ratio).roundToInt()
                runCatching { windowManager.updateViewLayout(this@BallView, layoutParams) }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // This also fires when the animator is cancelled, so the position is saved
                    // even if a touch interrupts.
                    onEnd()
                }
            })
            start()
        }
    }

    private fun nearAnyCorner(cx: Float, cy: Float, screenW: Float, screenH: Float, range: Float): Boolean {
        // Each corner zone is a square of side range measured on the ball's centre.
        val inSnapZone = (cx <= range && cy <= range) || (cx >= screenW - range && cy <= range) ||
            (cx <= range && cy >= screenH - range) || (cx >= screenW - range && cy >= screenH - range)
        if (inSnapZone) return true
        val corners = listOf(
            0f to 0f,
            screenW to 0f,
            0f to screenH,
            screenW to screenH,
        )
        return corners.any { (px, py) ->
            hypot(cx - px, cy - py) <= range
        }
    }

    private fun openMainActivity() {
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context, and SINGLE_TOP
            // reuses an instance already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // A failure to start the activity is ignored and the touch is still consumed.
        runCatching { context.startActivity(intent) }
    }

    private fun screenMetrics(): DisplayMetrics {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics
    }
}
