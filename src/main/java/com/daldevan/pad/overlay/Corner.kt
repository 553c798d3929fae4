package com.daldevan.pad.overlay

import android.view.Gravity

/** The four screen corners a corner mask can be anchored to, with their gravity. */
enum class Corner(val gravity: Int) {
    /**
     * Each gravity pairs one vertical edge with one horizontal edge.
     */
    TOP_LEFT(Gravity.TOP or Gravity.LEFT),
    TOP_RIGHT(Gravity.TOP or Gravity.RIGHT),
    BOTTOM_LEFT(Gravity.BOTTOM or Gravity.LEFT),
    BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.RIGHT),
}
