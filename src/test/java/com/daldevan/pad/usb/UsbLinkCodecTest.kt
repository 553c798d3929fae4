/*
 * Tests the USB wire format layer by layer. UsbLinkCodec turns LinkMsg values into frames and
 * back, and UsbFrameDecoder and UsbFrame handle single frames and their checksum. TextFragmenter
 * and TextReassembler handle long texts, and ReconnectBackoff supplies the delay table. header
 * builds the 4-byte fragment header, a 16-bit message id then a 16-bit fragment number, both low
 * byte first, which the fragmenter and reassembler results are compared against.
 */
package com.daldevan.pad.usb

import com.daldevan.pad.link.ReconnectBackoff
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UsbLinkCodecTest {
    private fun header(id: Int, seq: Int) = byteArrayOf(id.toByte(), (id shr 8).toByte(), seq.toByte(), (seq shr 8).toByte())

    @Test
    fun `messages survive framing, split reads, junk and a corrupt frame`() {
        val out = UsbLinkCodec()
        val text = LinkMsg.Text("x".repeat(3000))
        val sha = ByteArray(32) { it.toByte() }
        val msgs = listOf(
            text, LinkMsg.Cursor(ByteArray(8) { 7 }), LinkMsg.Blob.Begin(5, 2000, "image/jpeg", sha),
            LinkMsg.Blob.Chunk(5, 1, byteArrayOf(1, 2, 3)), LinkMsg.Blob.Ack(5, 16), LinkMsg.Blob.End(5),
        )
        // One byte of a valid encoded cursor frame is changed, and the decoded list below shows
        // the frame was dropped.
        val corrupt = UsbFrame.encode(UsbFrame.TYPE_CURSOR, 0, ByteArray(8)).also { it[7] = (it[7] + 1).toByte() }
        // Two junk bytes lead the stream, then the corrupt frame, then every real frame back to
        // back.
        val wire = byteArrayOf(0x11, 0xA5.toByte()) + corrupt + msgs.flatMap(out::encode).reduce { a, b -> a + b }
        // A 3000-character text needs three frames.
        assertEquals(3, out.encode(text).size)
        val inbound = UsbLinkCodec()
        // Feeding 37 bytes at a time splits frames across reads, so the codec must carry partial
        // frames from one call to the next.
        val got = wire.toList().chunked(37).flatMap { inbound.feed(it.toByteArray()) }
        assertEquals(msgs, got)
    }

    @Test
    fun `decoder rejects oversize lengths and stray flags, encoder caps the payload`() {
        val decoder = UsbFrameDecoder()
        // These bytes start like a frame but carry a length the decoder refuses.
        val badLen = byteArrayOf(0xA5.toByte(), 0x5A, 1, 3, 0xFF.toByte(), 0x7F)
        // The blob-end frame with flag 1 is skipped, and only the text frame with flags 3 comes
        // through.
        decoder.push(badLen + UsbFrame.encode(UsbFrame.TYPE_BLOB_END, 1, ByteArray(4)) + UsbFrame.encode(UsbFrame.TYPE_TEXT, 3, header(0, 0)))
        assertEquals(UsbFrameMsg(UsbFrame.TYPE_TEXT, 3, header(0, 0)), decoder.next())
        assertEquals(null, decoder.next())
        // A fixed checksum for a fixed input pins the CRC variant.
        assertEquals(0x29B1, UsbFrame.crc16("123456789".toByteArray()))
        // 1025 bytes is over the payload cap, so encode throws.
        assertThrows(IllegalArgumentException::class.java) { UsbFrame.encode(UsbFrame.TYPE_TEXT, 0, ByteArray(1025)) }
    }

    @Test
    fun `fragmenter numbers fragments and wraps message ids`() {
        val fragmenter = TextFragmenter()
        // Even an empty text yields one fragment, with flags 3 and a bare header.
        val empty = fragmenter.fragment(ByteArray(0), 512).single()
        assertEquals(3, empty.first)
        assertArrayEquals(header(0, 0), empty.second)
        // 1021 bytes at 512 per fragment give sizes 512, 512 and 9. Each fragment carries a 4-byte
        // header, so 1021 + 12 = 1033 bytes go out, flagged 1, 0 and 2.
        val parts = fragmenter.fragment(ByteArray(1021), 512)
        assertEquals(listOf(1, 0, 2), parts.map { it.first })
        assertEquals(listOf(512, 512, 9), parts.map { it.second.size })
        assertArrayEquals(header(1, 2), parts[2].second.copyOf(4))
        // Ids 0 and 1 are used above, and 65534 more messages reach 65535, so the next message
        // wraps to id 0.
        repeat(65534) { fragmenter.fragment(ByteArray(1), 512) }
        assertArrayEquals(header(0, 0), fragmenter.fragment(ByteArray(1), 512).single().second.copyOf(4))
    }

    @Test
    fun `reassembler drops short, out of order, foreign, oversize and stale fragments`() {
        val r = TextReassembler()
        val start = UsbFrame.TEXT_START
        // A start fragment shorter than the 4-byte header is dropped.
        assertEquals(TextEvent.Dropped, r.accept(start, byteArrayOf(1, 0, 0), 0))
        assertEquals(TextEvent.Pending, r.accept(start, header(1, 0) + "ab".toByteArray(), 0))
        // Fragment 2 arriving after fragment 0 skips fragment 1 and is dropped.
        assertEquals(TextEvent.Dropped, r.accept(0, header(1, 2), 0))
        // After that drop, the end fragment for message 1 is dropped too.
        assertEquals(TextEvent.Dropped, r.accept(UsbFrame.TEXT_END, header(1, 1), 0))
        r.accept(start, header(2, 0), 0)
        // A fragment for message 3 while message 2 is pending is foreign and dropped.
        assertEquals(TextEvent.Dropped, r.accept(0, header(3, 1), 0))
        r.accept(start, header(4, 0) + ByteArray(8000), 0)
        // The second fragment takes message 4 past the size the reassembler allows, so it is
        // dropped.
        assertEquals(TextEvent.Dropped, r.accept(0, header(4, 1) + ByteArray(200), 0))
        r.accept(start, header(5, 0), 0)
        // The last argument is a time in ms. An end at 2001 after a start at 0 is stale, while the
        // end at 2000 below still completes the message.
        assertEquals(TextEvent.Dropped, r.accept(UsbFrame.TEXT_END, header(5, 1), 2_001))
        r.accept(start, header(6, 0) + "a".toByteArray(), 0)
        val done = r.accept(UsbFrame.TEXT_END, header(6, 1) + "b".toByteArray(), 2_000)
        assertArrayEquals("ab".toByteArray(), (done as TextEvent.Message).bytes)
    }

    @Test
    fun `reconnect backoff climbs to its cap with clamped jitter`() {
        // The delays step through 0, 500, 1000, 2000, 5000 and 10000, then stop at 30000.
        assertEquals(listOf(0L, 500L, 1_000L, 2_000L, 5_000L, 10_000L, 30_000L, 30_000L), (0..7).map { ReconnectBackoff.delayMs(it, 0) })
        // A negative attempt gives 0.
        assertEquals(0L, ReconnectBackoff.delayMs(-3, 20))
        // The second argument is jitter in percent, clamped to ±20. So 90 gives 2000 × 1.2 = 2400,
        // -90 gives 1600, and attempt 99 with 15 gives 30000 × 1.15 = 34500.
        assertEquals(2_400L, ReconnectBackoff.delayMs(3, 90))
        assertEquals(1_600L, ReconnectBackoff.delayMs(3, -90))
        assertTrue(ReconnectBackoff.delayMs(99, 15) == 34_500L)
    }
}
