package com.daldevan.pad.usb

/** Framing, CRC-16/CCITT-FALSE and message-type constants. Little-endian multi-byte fields throughout. */
object UsbFrame {
    const val MAX_PAYLOAD = 1024
    /**
     * Example: a 3-byte payload makes an 11-byte frame.
     */
    const val FRAME_OVERHEAD = 8        // magic2 + type1 + flags1 + len2 + crc2

    // Message types.
    const val TYPE_TEXT = 0x01
    const val TYPE_CURSOR = 0x02
    const val TYPE_LINK_PING = 0x7F
    const val TYPE_BLOB_BEGIN = 0x10
    const val TYPE_BLOB_CHUNK = 0x11
    const val TYPE_BLOB_END = 0x12
    const val TYPE_BLOB_ACK = 0x13

    // Text-message flags (low two bits).
    const val TEXT_START = 0x01
    const val TEXT_END = 0x02
    private const val TEXT_FLAG_MASK = 0x03

    private const val MAGIC0 = 0xA5
    private const val MAGIC1 = 0x5A

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, no reflect) over data[from until to]. */
    fun crc16(data: ByteArray, from: Int = 0, to: Int = data.size): Int {
        var crc = 0xFFFF
        for (i in from until to) {
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
                // Masking after each shift keeps the register at 16 bits. Otherwise the Int would
                // carry bits above 15 into the next test.
                crc = crc and 0xFFFF
            }
        }
        return crc and 0xFFFF
    }

    /** Build a complete frame: magic, type, flags, len LE, payload, crc over type..payload end. */
    fun encode(type: Int, flags: Int, payload: ByteArray): ByteArray {
        // The length field could hold 65535, but decoders resync on anything above MAX_PAYLOAD, so
        // the same cap applies here.
        require(payload.size <= MAX_PAYLOAD) { "payload exceeds MAX_PAYLOAD" }
        val out = ByteArray(payload.size + FRAME_OVERHEAD)
        out[0] = MAGIC0.toByte()
        out[1] = MAGIC1.toByte()
        out[2] = type.toByte()
        out[3] = flags.toByte()
        out[4] = (payload.size and 0xFF).toByte()
        out[5] = ((payload.size shr 8) and 0xFF).toByte()
        payload.copyInto(out, destinationOffset = 6)
        // The CRC skips the two magic bytes and covers type, flags, length and payload, i.e. bytes
        // 2 until 6+len.
        val crc = crc16(out, 2, 6 + payload.size)
        // The CRC is stored little-endian, like the length.
        out[6 + payload.size] = (crc and 0xFF).toByte()
        out[6 + payload.size + 1] = ((crc shr 8) and 0xFF).toByte()
        return out
    }
}
