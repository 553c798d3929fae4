package com.daldevan.pad.usb

/** The channel link messages are sent over. */
interface UsbDataLink {
    /** Largest payload per frame on this link. */
    fun getMaxFramePayload(): Int

    /** Window for blob chunk pipelining. */
    fun getBlobWindow(): Int

    /**
     * The Boolean reports the outcome to the caller. Each implementation decides what counts as
     * failure.
     */
    fun send(msg: LinkMsg): Boolean
    fun isOpen(): Boolean
    fun close()

    /** Summary of outbound send outcomes since the last call, or null when there is none. */
    fun drainSendStats(): String? = null
}
