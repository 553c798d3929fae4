/*
 * Rebuilds one text message from a run of chunked TEXT frames, holding at most one partial message
 * at a time. accept reads a little-endian 16-bit message id and sequence from the first 4 payload
 * bytes. A start-flagged chunk opens a new partial, later chunks must match its id and expected
 * sequence, and an end flag hands back the joined bytes. A short payload, mismatch or oversize
 * total clears the state and reports Dropped.
 */
package com.daldevan.pad.usb

class TextReassembler {

    private class Partial(
        val msgId: Int,
        var nextSeq: Int,
        val buf: MutableList<Byte>,
        val startedAt: Long,
    )

    private var active: Partial? = null

    fun accept(flags: Int, payload: ByteArray, nowMs: Long): TextEvent {
        val prev = active
        // A partial older than 2000 ms is discarded first, so a late continuation fails the match
        // below and is dropped, while a fresh start still opens normally.
        if (prev != null && nowMs - prev.startedAt > MAX_REASSEMBLY_MS) active = null

        if (payload.size < 4) {
            active = null
            return TextEvent.Dropped
        }
        // Bytes 0x05 0x01 give msgId 0x0105 = 261.
        val msgId = (payload[0].toInt() and 0xFF) or ((payload[1].toInt() and 0xFF) shl 8)
        val seq = (payload[2].toInt() and 0xFF) or ((payload[3].toInt() and 0xFF) shl 8)
        val chunk = payload.copyOfRange(4, payload.size)
        val isStart = flags and UsbFrame.TEXT_START != 0
        val isEnd = flags and UsbFrame.TEXT_END != 0

        if (isStart) {
            if (seq != 0 || chunk.size > MAX_APP_PAYLOAD) {
                active = null
                return TextEvent.Dropped
            }
            // A start always replaces any partial in progress; nextSeq is 1 because this chunk
            // used seq 0.
            active = Partial(msgId, 1, chunk.toMutableList(), nowMs)
        } else {
            val cur = active
            if (cur == null || cur.msgId != msgId || cur.nextSeq != seq) {
                active = null
                return TextEvent.Dropped
            }
            if (cur.buf.size + chunk.size > MAX_APP_PAYLOAD) {
                active = null
                return TextEvent.Dropped
            }
            chunk.forEach { cur.buf.add(it) }
            // Wraps at 16 bits to match the two-byte field, so after 65535 the next expected seq
            // is 0.
            cur.nextSeq = (cur.nextSeq + 1) and 0xFFFF
        }

        if (isEnd) {
            // active is set here because every failing branch above has already returned; a frame
            // with both flags delivers a whole message at once.
            val done = active!!
            active = null
            return TextEvent.Message(done.buf.toByteArray())
        }
        return TextEvent.Pending
    }

    companion object {
        private const val MAX_REASSEMBLY_MS = 2_000L
        private const val MAX_APP_PAYLOAD = 8 * 1024
    }
}
