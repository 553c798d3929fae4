package com.daldevan.pad.usb

/**
 * Streaming decoder. Feed it raw bulk bytes in whatever chunks they arrive; pull out
 * complete, CRC-checked frames. Resync-on-garbage: scan forward for the A5 5A magic so a
 * dropped or corrupt byte costs at most ONE frame instead of wedging the stream forever.
 * Not thread-safe.
 */
class UsbFrameDecoder {

    private val buf = ArrayDeque<Byte>()

    fun push(bytes: ByteArray, len: Int = bytes.size) {
        for (i in 0 until len) buf.addLast(bytes[i])
    }

    /** Next complete valid frame, or null if more bytes are needed. Garbage is skipped silently. */
    fun next(): UsbFrameMsg? {
        while (true) {
            val magicAt = findMagic(buf.toByteArray())
            if (magicAt < 0) {
                // No magic anywhere: keep only a possible trailing A5, drop the rest.
                while (buf.size > 1) buf.removeFirst()
                return null
            }
            repeat(magicAt) { buf.removeFirst() }         // drop junk before the magic
            if (buf.size < 6) return null                 // need magic+type+flags+len
            val header = buf.toByteArray()
            val type = header[2].toInt() and 0xFF
            val flags = header[3].toInt() and 0xFF
            val len = (header[4].toInt() and 0xFF) or ((header[5].toInt() and 0xFF) shl 8)
            // Dropping only the first magic byte lets the next scan find a real magic inside this
            // bogus header.
            if (len > UsbFrame.MAX_PAYLOAD) { buf.removeFirst(); continue }   // bad len → resync
            val total = UsbFrame.FRAME_OVERHEAD + len
            // Example: len 5 needs 13 bytes buffered from the magic onward.
            if (buf.size < total) return null             // incomplete, wait for more bytes

            val f = buf.toByteArray()
            val payload = f.copyOfRange(6, 6 + len)
            val gotCrc = (f[6 + len].toInt() and 0xFF) or ((f[6 + len + 1].toInt() and 0xFF) shl 8)
            val wantCrc = UsbFrame.crc16(f, 2, 6 + len)
            // Both the CRC and the type's flag rule must hold. Garbage that happens to match the
            // CRC but carries stray flags is still rejected.
            if (gotCrc == wantCrc && flagsValid(type, flags)) {
                repeat(total) { buf.removeFirst() }
                return UsbFrameMsg(type, flags, payload)
            }
            buf.removeFirst()   // corrupt or flags-mismatch → drop this magic byte and resync
        }
    }

    private fun findMagic(arr: ByteArray): Int {
        for (i in 0 until arr.size - 1) {
            if ((arr[i].toInt() and 0xFF) == 0xA5 && (arr[i + 1].toInt() and 0xFF) == 0x5A) return i
        }
        return -1
    }

    private fun ArrayDeque<Byte>.toByteArray(): ByteArray {
        val out = ByteArray(size)
        var i = 0
        for (b in this) out[i++] = b
        return out
    }

    /**
     * Text frames may set only the low two bits (START/END). Every other type must carry zero
     * flags.
     */
    private fun flagsValid(type: Int, flags: Int): Boolean =
        if (type == UsbFrame.TYPE_TEXT) (flags and 0xFC) == 0 else flags == 0
}
