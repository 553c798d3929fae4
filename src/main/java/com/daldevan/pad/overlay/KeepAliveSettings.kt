/*
 * Keeps the keep-alive choices in a private shared-preferences file. Every getter reads the file
 * again and every setter writes with apply, which updates memory at once and the disk later.
 */
package com.daldevan.pad.overlay

import android.content.Context

/** The keep-alive overlay's mode (ball until the user picks another) and the ball's saved position (edge "left", "top" or "free"). */
object KeepAliveSettings {
    const val MODE_OFF = "off"
    const val MODE_BALL = "ball"
    const val MODE_PIXEL = "pixel"
    const val MODE_CORNERS = "corners"

    private const val PREFS = "k2pad_keepalive"
    private const val KEY_MODE = "mode"
    private const val KEY_BALL_EDGE = "ballEdge"
    private const val KEY_BALL_X = "ballX"
    private const val KEY_BALL_Y = "ballY"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A device that never picked a mode shows the ball.
     */
    fun mode(context: Context): String = prefs(context).getString(KEY_MODE, MODE_BALL) ?: MODE_BALL

    fun setMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_MODE, mode).apply()
    }

    /**
     * The caller passes the default to use when no position has been saved.
     */
    fun ballX(context: Context, default: Int): Int = prefs(context).getInt(KEY_BALL_X, default)

    fun ballY(context: Context, default: Int): Int = prefs(context).getInt(KEY_BALL_Y, default)

    fun ballEdge(context: Context): String = prefs(context).getString(KEY_BALL_EDGE, "free") ?: "free"

    /**
     * Edge and coordinates are written in one edit, so they are always stored together.
     */
    fun setBallPosition(context: Context, edge: String, x: Int, y: Int) {
        prefs(context).edit().putString(KEY_BALL_EDGE, edge).putInt(KEY_BALL_X, x).putInt(KEY_BALL_Y, y).apply()
    }
}
