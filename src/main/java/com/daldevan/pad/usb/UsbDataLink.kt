package com.daldevan.pad.usb

/** The channel link messages are sent over. */
interface UsbDataLink {
    /** Largest payload per frame on this link. */
    val maxFramePayload: Int

    /** Window for blob chunk pipelining. */
    val blobWindow: Int

    /**
     * The Boolean reports the outcome to the caller. Each implementation decides what counts as
     * failure.
     */
    fun send(msg: LinkMsg): Boolean
    val isOpen: Boolean
    fun close()

    /** Summary of outbound send outcomes since the last call, or null when there is none. */
    fun drainSendStats(): String? = null
}
