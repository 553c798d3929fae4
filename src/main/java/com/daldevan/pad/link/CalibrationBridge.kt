package com.daldevan.pad.link

/**
 * Process-wide callback slots between the calibration engine and its consumers.
 * Each slot is null until a producer publishes a callback.
 */
object CalibrationBridge {
    /**
     * A slot can change between a null check and the call, so read it once into a local before
     * invoking.
     */
    @Volatile var onReady: ((RawTestGeometryEvidence) -> Unit)? = null
    @Volatile var onGeometry: ((RawTestGeometryEvidence) -> Unit)? = null
    @Volatile var onClosed: (() -> Unit)? = null
    @Volatile var onError: ((String, String?) -> Unit)? = null
    @Volatile var onRawTestMotion: ((RawTestMotionEvidence) -> Unit)? = null
    /** Applies a new rotation. */
    @Volatile var setRotation: ((String) -> Unit)? = null
    /** Forces a geometry probe without a rotation change. */
    @Volatile var probeGeometry: (() -> Unit)? = null
    /** Diagnostic log sink. */
    @Volatile var log: ((String) -> Unit)? = null
    @Volatile var finish: (() -> Unit)? = null
}
