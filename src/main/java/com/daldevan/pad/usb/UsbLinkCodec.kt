/*
 * Translates LinkMsg values to wire frames and back. Outbound, text is split by a TextFragmenter
 * using maxFramePayload, and every message becomes a list of UsbFrame-encoded frames. Inbound,
 * feed pushes raw bytes into one UsbFrameDecoder, drains every complete frame and routes it by
 * type: cursor frames, text through one TextReassembler, pings, or blob parsing. Because decoder
 * and reassembler keep partial data between calls, one instance serves a single inbound byte
 * stream.
 */
package com.daldevan.pad.usb

/** LinkMsg ⇄ frames. */
class UsbLinkCodec(private val maxFramePayload: Int = UsbFrame.MAX_PAYLOAD) {

    private val decoder = UsbFrameDecoder()
    private val fragmenter = TextFragmenter()
    private val reassembler = TextReassembler()

    /** Split an outbound LinkMsg into one-or-more frames ready for the wire. */
    fun encode(msg: LinkMsg): List<ByteArray> = when (msg) {
        is LinkMsg.Cursor -> listOf(UsbFrame.encode(UsbFrame.TYPE_CURSOR, 0, msg.bytes))
        is LinkMsg.Text -> fragmenter.fragment(msg.bytes, maxFramePayload)
            .map { (flags, payload) -> UsbFrame.encode(UsbFrame.TYPE_TEXT, flags, payload) }
        is LinkMsg.Blob -> listOf(encodeBlob(msg))
    }

    /** Feed raw bulk bytes; return any complete LinkMsgs decoded. */
    fun feed(bytes: ByteArray, len: Int = bytes.size, nowMs: Long = System.currentTimeMillis()): List<LinkMsg> {
        // A frame split across two feed calls is completed on the later call.
        decoder.push(bytes, len)
        val out = mutableListOf<LinkMsg>()
        while (true) {
            val f = decoder.next() ?: break
            when (f.type) {
                // Cursor payloads of any other length are dropped without notice.
                UsbFrame.TYPE_CURSOR -> if (f.payload.size == 8) out += LinkMsg.Cursor(f.payload)
                UsbFrame.TYPE_TEXT -> {
                    val ev = reassembler.accept(f.flags, f.payload, nowMs)
                    // Pending and Dropped events yield nothing; only a finished message is
                    // emitted.
                    if (ev is TextEvent.Message) out += LinkMsg.Text(ev.bytes)
                }
                UsbFrame.TYPE_LINK_PING -> { /* link ping: nothing to decode */ }
                else -> decodeBlob(f)?.let { out += it }
            }
        }
        return out
    }

    private fun encodeBlob(b: LinkMsg.Blob): ByteArray = when (b) {
        is LinkMsg.Blob.Begin -> {
            val mime = b.mime.toByteArray(Charsets.UTF_8)
            // The mime length is stored in one byte, so longer UTF-8 is cut at byte 255.
            val n = minOf(mime.size, 255)
            // Layout: blobId 4, totalLen 4, sha256 32, length byte at 40, mime from 41;
            // "image/png" gives n=9 and a 50-byte payload.
            val p = ByteArray(41 + n)
            le32(p, 0, b.blobId); le32(p, 4, b.totalLen)
            // Exactly 32 bytes are copied, so sha256 must hold at least 32.
            b.sha256.copyInto(p, destinationOffset = 8, startIndex = 0, endIndex = 32)
            p[40] = n.toByte()
            mime.copyInto(p, destinationOffset = 41, endIndex = n)
            UsbFrame.encode(UsbFrame.TYPE_BLOB_BEGIN, 0, p)
        }
        is LinkMsg.Blob.Chunk -> {
            // The 8-byte header plus data must fit UsbFrame.MAX_PAYLOAD, or UsbFrame.encode fails
            // its require.
            val p = ByteArray(8 + b.bytes.size)
            le32(p, 0, b.blobId); le32(p, 4, b.seq)
            b.bytes.copyInto(p, destinationOffset = 8)
            UsbFrame.encode(UsbFrame.TYPE_BLOB_CHUNK, 0, p)
        }
        is LinkMsg.Blob.End -> UsbFrame.encode(UsbFrame.TYPE_BLOB_END, 0, ByteArray(4).also { le32(it, 0, b.blobId) })
        is LinkMsg.Blob.Ack -> UsbFrame.encode(UsbFrame.TYPE_BLOB_ACK, 0, ByteArray(8).also {
            le32(it, 0, b.blobId); le32(it, 4, b.nextSeq)
        })
    }

    private fun decodeBlob(f: UsbFrameMsg): LinkMsg.Blob? {
        val p = f.payload
        return when (f.type) {
            UsbFrame.TYPE_BLOB_BEGIN -> {
                val blobId = rd32(p, 0) ?: return null
                val totalLen = rd32(p, 4) ?: return null
                // This check guards the sha and length-byte reads; the next one rejects a
                // truncated mime, and trailing extra bytes are ignored.
                if (p.size < 41) return null
                val sha = p.copyOfRange(8, 40)
                val n = p[40].toInt() and 0xFF
                if (p.size < 41 + n) return null
                LinkMsg.Blob.Begin(blobId, totalLen,
                    String(p, 41, n, Charsets.UTF_8), sha)
            }
            // A chunk payload of exactly 8 bytes yields empty data.
            UsbFrame.TYPE_BLOB_CHUNK -> LinkMsg.Blob.Chunk(
                rd32(p, 0) ?: return null, rd32(p, 4) ?: return null, p.copyOfRange(8, p.size))
            UsbFrame.TYPE_BLOB_END -> LinkMsg.Blob.End(rd32(p, 0) ?: return null)
            UsbFrame.TYPE_BLOB_ACK -> LinkMsg.Blob.Ack(rd32(p, 0) ?: return null, rd32(p, 4) ?: return null)
            else -> null
        }
    }

    /**
     * Returns null when fewer than 4 bytes remain at off, so callers drop truncated frames with ?:
     * return null; bytes 01 00 00 80 read as 0x80000001, a negative Int.
     */
    private fun rd32(p: ByteArray, off: Int): Int? {
        if (p.size < off + 4) return null
        return (p[off].toInt() and 0xFF) or ((p[off + 1].toInt() and 0xFF) shl 8) or
            ((p[off + 2].toInt() and 0xFF) shl 16) or ((p[off + 3].toInt() and 0xFF) shl 24)
    }

    private fun le32(dst: ByteArray, off: Int, v: Int) {
        dst[off] = (v and 0xFF).toByte(); dst[off + 1] = ((v shr 8) and 0xFF).toByte()
        dst[off + 2] = ((v shr 16) and 0xFF).toByte(); dst[off + 3] = ((v shr 24) and 0xFF).toByte()
    }
}
