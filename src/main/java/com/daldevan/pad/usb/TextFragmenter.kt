package com.daldevan.pad.usb

/**
 * Splits one logical text message into frames of at most 1024 bytes, each prefixed with a 4-byte
 * header: the message id and the fragment index, each as a little-endian u16.
 *
 * The id wraps at 16 bits and the same id is stamped on every fragment of a message. The first
 * fragment carries flag 1, the last fragment flag 2.
 */
class TextFragmenter {

    private var nextId = 0

    /** Fragments in send order, each paired with its flags. */
    fun fragment(
        text: ByteArray,
        maxFramePayload: Int,
    ): List<Pair<Int, ByteArray>> {
        val maxFrame = minOf(maxFramePayload, UsbFrame.MAX_PAYLOAD)
        // The 1024 cap includes the 4-byte header, so maxFramePayload 512 gives 508 payload bytes.
        // The floor of 1 keeps step positive.
        val part = maxOf(maxFrame - 4, 1)
        // The id is taken before incrementing and wraps from 65535 to 0.
        val id = nextId.also { nextId = (nextId + 1) and 0xFFFF }

        // Empty text still yields one header-only frame, flagged both first and last (3).
        val parts: List<ByteArray> = if (text.isEmpty()) listOf(ByteArray(0)) else {
            (0 until text.size step part).map { text.copyOfRange(it, minOf(it + part, text.size)) }
        }
        val total = parts.size
        return parts.mapIndexed { idx, chunk ->
            var flags = 0
            if (idx == 0) flags = flags or UsbFrame.TEXT_START
            if (idx == total - 1) flags = flags or UsbFrame.TEXT_END

            val frame = ByteArray(4 + chunk.size)
            frame[0] = (id and 0xFF).toByte()
            frame[1] = (id ushr 8 and 0xFF).toByte()
            // Only the low 16 bits of the fragment index are written.
            frame[2] = (idx and 0xFF).toByte()
            frame[3] = (idx ushr 8 and 0xFF).toByte()
            System.arraycopy(chunk, 0, frame, 4, chunk.size)

            flags to frame
        }
    }
}
