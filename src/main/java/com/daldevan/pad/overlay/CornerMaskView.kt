package com.daldevan.pad.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import kotlin.math.min

/**
 * Masks one screen corner: fills the view black except for a circle centred
 * on the view corner opposite the given one (even-odd fill), so the visible
 * edge toward the screen corner is rounded.
 */
class CornerMaskView(
    context: Context,
    private val corner: Corner,
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }
    private val path = Path()

    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // The circle is centred on the view corner opposite the screen corner. For TOP_LEFT, that
        // is (w, h).
        val cx = if (corner == Corner.TOP_LEFT || corner == Corner.BOTTOM_LEFT) w else 0f
        val cy = if (corner == Corner.TOP_LEFT || corner == Corner.TOP_RIGHT) h else 0f

        path.reset()
        // With even-odd, the area inside the circle is left unfilled, so only the corner region
        // stays black.
        path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, w, h, Path.Direction.CW)
        // Using min(w, h) keeps the circle from reaching the anchored corner of a square view.
        val radius = min(w, h)
        path.addCircle(cx, cy, radius, Path.Direction.CW)

        canvas.drawPath(path, paint)
    }
}
