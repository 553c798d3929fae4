/*
 * Volatile fields let a producer on one thread publish the routed display, its confirmation, sink
 * key and diagnostics, which DisplayTopology.snapshot reads on another; each field is written on
 * its own.
 */
package com.daldevan.pad.calibration

import android.view.Display

/**
 * Process-wide slots for the display the desktop route was last confirmed on; read by
 * [DisplayTopology.snapshot]. Each slot is empty until a producer fills it.
 */
object DisplayTopologyBridge {
    @Volatile var routedDisplay: Display? = null
    /** Whether the desktop confirmed [routedDisplay] as its sink. */
    @Volatile var routedDisplayDesktopConfirmed = false
    /** [DisplayTopology.externalSinkKey] of the external displays when the confirmation was made. */
    @Volatile var routedDisplaySinkKey: String? = null
    @Volatile var routedDisplayDiagnostics = ""
}
