/*
 * Tests BlobSender's windowed transfer against FakeLink. FakeLink's peer callback runs inside
 * send, on the same thread, and can call onAck at once, playing the receiving side. FakeLink
 * allows 1024 bytes per frame and a window of 16 chunks. The tests cover resuming after a lost
 * chunk, ignoring acks for another blob, cancel waking a blocked send, and a refused send ending
 * as LINK_LOST.
 */
package com.daldevan.pad.usb

import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BlobSenderTest {
    /** A link whose peer is [peer]; it refuses sends once [refuse] says so. */
    private class FakeLink(val refuse: (LinkMsg) -> Boolean = { false }, val peer: (LinkMsg) -> Unit) : UsbDataLink {
        override val maxFramePayload = 1024
        override val blobWindow = 16
        override val isOpen = true
        // A refused message returns false and never reaches the peer.
        override fun send(msg: LinkMsg): Boolean = !refuse(msg) && run { peer(msg); true }
        override fun close() = Unit
    }

    @Test
    fun `a lost window resumes from the acked frontier, ignoring an older late ack`() {
        // The blob goes out as 40 chunks of 960 bytes, numbered 0 to 39, as the expected sequence
        // list below confirms.
        val bytes = ByteArray(960 * 40) { it.toByte() }
        val received = java.io.ByteArrayOutputStream()
        val sentSeqs = mutableListOf<Int>()
        var dropped = false
        var next = 0
        lateinit var sender: BlobSender
        sender = BlobSender(FakeLink { msg ->
            when (msg) {
                is LinkMsg.Blob.Begin -> sender.onAck(LinkMsg.Blob.Ack(msg.blobId, 0))
                is LinkMsg.Blob.Chunk -> {
                    sentSeqs += msg.seq
                    // The first copy of chunk 20 is dropped. Later chunks are taken only in order,
                    // so next stays at 20 until chunk 20 is resent.
                    if (msg.seq == 20 && !dropped) dropped = true
                    else if (msg.seq == next) { received.write(msg.bytes); next++ }
                    // Acks follow the last chunk of each 16-chunk window and the final chunk 39.
                    // Each one is followed by a stale ack of 5, which must not move the frontier
                    // back.
                    if (msg.seq % 16 == 15 || msg.seq == 39) {
                        sender.onAck(LinkMsg.Blob.Ack(msg.blobId, next))
                        sender.onAck(LinkMsg.Blob.Ack(msg.blobId, 5))
                    }
                }
                else -> Unit
            }
        }, bytes)
        assertEquals(BlobSender.Outcome.SENT, sender.send())
        assertTrue(bytes.contentEquals(received.toByteArray()))
        // Chunks 0 to 31 fill two windows, and the first ack at 31 reports 20, so sending resumes
        // at 20. The resent 31 acks 32 and chunk 39 acks 40, finishing the blob.
        assertEquals((0..31).toList() + (20..39).toList(), sentSeqs)
    }

    @Test
    fun `another blob's ack is ignored and cancel wakes the waiting sender`() {
        lateinit var sender: BlobSender
        // The only ack names blobId + 1, another blob's id, so the sender keeps waiting for its
        // own.
        sender = BlobSender(FakeLink { msg ->
            if (msg is LinkMsg.Blob.Begin) sender.onAck(LinkMsg.Blob.Ack(msg.blobId + 1, 0))
        }, ByteArray(100))
        var outcome: BlobSender.Outcome? = null
        val worker = thread { outcome = sender.send() }
        // The worker is expected to still be blocked after 300 ms.
        worker.join(300)
        assertTrue("still waiting for its own ack", worker.isAlive)
        sender.cancel()
        worker.join(500)
        assertEquals(BlobSender.Outcome.CANCELLED, outcome)
    }

    @Test
    fun `a refused send is a lost link`() {
        lateinit var sender: BlobSender
        sender = BlobSender(FakeLink(refuse = { it is LinkMsg.Blob.Chunk }) { msg ->
            if (msg is LinkMsg.Blob.Begin) sender.onAck(LinkMsg.Blob.Ack(msg.blobId, 0))
        }, ByteArray(5000))
        // Begin is accepted and acked, but the first chunk is refused, which counts as LINK_LOST.
        assertEquals(BlobSender.Outcome.LINK_LOST, sender.send())
        // Refusing even the Begin message also gives LINK_LOST.
        assertEquals(BlobSender.Outcome.LINK_LOST, BlobSender(FakeLink(refuse = { true }) {}, ByteArray(1)).send())
    }
}
