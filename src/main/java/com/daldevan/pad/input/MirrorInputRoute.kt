package com.daldevan.pad.input

import android.content.Context

/**
 * Resolves the input source used for mirroring. resolve() takes no transport
 * parameter: input always goes through the HID source.
 */
object MirrorInputRoute {
    /**
     * resolve() always returns this value; the context is never read.
     */
    const val HID_SOURCE = "hid_source"

    /** Always resolves to the HID source. */
    fun resolve(context: Context): String = HID_SOURCE
}
