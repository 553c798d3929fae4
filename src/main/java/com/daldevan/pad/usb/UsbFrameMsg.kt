package com.daldevan.pad.usb

/** One decoded frame (framing level). */
data class UsbFrameMsg(val type: Int, val flags: Int, val payload: ByteArray) {

    // Payload compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UsbFrameMsg) return false
        return type == other.type && flags == other.flags && payload.contentEquals(other.payload)
    }

    /**
     * Hashes the same three fields equals compares, so content-equal payloads hash alike.
     */
    override fun hashCode(): Int = (type * 31 + flags) * 31 + payload.contentHashCode()
}
