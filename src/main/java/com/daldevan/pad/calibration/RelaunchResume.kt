/*
 * Two pure decisions over flags and a saved target, holding no state of their own.
 */
package com.daldevan.pad.calibration

/** What a relaunched [CalibrationActivity] does with the target it saved. */
enum class RelaunchResume { NONE, REARM_READY, KEEP_READY }

/**
 * An error is terminal and nothing resumes without a saved target; a target whose readiness was
 * already reported is kept as it is, any other saved target is applied again.
 */
fun relaunchResume(savedTarget: String?, readyReported: Boolean, errorReported: Boolean): RelaunchResume = when {
    // The error check comes first, so an error wins even after readiness was reported: ("target",
    // true, true) gives NONE.
    errorReported || savedTarget == null -> RelaunchResume.NONE
    // Reached only with a saved target and no error, e.g. ("target", true, false) gives KEEP_READY
    // and ("target", false, false) gives REARM_READY.
    readyReported -> RelaunchResume.KEEP_READY
    else -> RelaunchResume.REARM_READY
}

/**
 * A destroyed capture screen is reported as closed only when the calibration lost it: not a raw
 * test, still the bridge's screen, not finished by the bridge and not a configuration relaunch.
 */
fun shouldReportCaptureClosed(
    rawTest: Boolean,
    activeBridge: Boolean,
    bridgeRequestedFinish: Boolean,
    changingConfigurations: Boolean,
): Boolean = !rawTest && activeBridge && !bridgeRequestedFinish && !changingConfigurations
