package com.daldevan.pad.usb

import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Streams one blob to the peer over a [UsbDataLink] with a
 * sliding window: send [UsbDataLink.blobWindow] seq chunks, wait for the peer's cumulative
 * [LinkMsg.Blob.Ack], and — on an ack timeout — resume from the peer's acked frontier
 * instead of starting over. Blocking and self-contained: run it on its own thread so
 * the link's reader thread stays free to deliver the acks this consumes.
 */
class BlobSender(
    private val link: UsbDataLink,
    private val bytes: ByteArray,
    private val mime: String = "image/jpeg",
) {
    enum class Outcome { SENT, CANCELLED, LINK_LOST, NO_RESPONSE }

    private val chunkSize = 960
    private val cancelled = AtomicBoolean(false)
    private val blobId = nextBlobId()
    private val ackedSeq = AtomicInteger(NOTHING_ACKED)
    private val ackLock = Object()

    /** (sent, total) after every chunk handed to the link and on each resume; runs on this sender's thread. */
    var onProgress: ((sent: Int, total: Int) -> Unit)? = null

    val isCancelled: Boolean get() = cancelled.get()

    fun cancel() {
        cancelled.set(true)
        // Wakes a sender blocked in awaitAck so it sees the cancellation now, not at its timeout.
        synchronized(ackLock) { ackLock.notifyAll() }
    }

    /** Fed by the link session's reader thread as the peer's acks arrive. */
    fun onAck(ack: LinkMsg.Blob.Ack) {
        if (ack.blobId != blobId) return
        synchronized(ackLock) {
            // nextSeq is the next seq the peer expects, so nextSeq 16 means chunks 0..15 arrived.
            // nextSeq 0 yields -1, which is how Begin gets acked. The frontier only rises, so a
            // late, older ack cannot move it back.
            val acked = ack.nextSeq - 1
            if (acked > ackedSeq.get()) ackedSeq.set(acked)
            ackLock.notifyAll()
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun send(): Outcome {
        val total = bytes.size
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
        val window = link.blobWindow
        if (!link.send(LinkMsg.Blob.Begin(blobId, total, mime, sha))) return Outcome.LINK_LOST
        if (!awaitAck(BEGIN_ACKED, BEGIN_ACK_TIMEOUT_MS)) {
            return if (cancelled.get()) Outcome.CANCELLED else Outcome.NO_RESPONSE
        }
        var seq = 0
        var offset = 0
        var retries = 0
        while (offset < total) {
            if (cancelled.get()) return Outcome.CANCELLED
            val end = minOf(offset + chunkSize, total)
            val data = bytes.copyOfRange(offset, end)
            if (!link.send(LinkMsg.Blob.Chunk(blobId, seq, data))) return Outcome.LINK_LOST
            onProgress?.invoke(end, total)
            offset = end
            seq++
            if (seq % window == 0 || offset >= total) {
                val windowEnd = seq - 1
                if (awaitAck(windowEnd, ACK_TIMEOUT_MS)) {
                    retries = 0
                    continue
                }
                if (cancelled.get()) return Outcome.CANCELLED
                val frontier = ackedSeq.get()
                // retries resets on every acked window, so this counts consecutive timeouts; the
                // sixth in a row gives up.
                if (++retries > MAX_RETRIES) {
                    Log.w(TAG, "blob $blobId gave up after $retries retries at seq $seq")
                    return Outcome.NO_RESPONSE
                }
                // resume from the chunk after the peer's acked frontier
                seq = frontier + 1
                // Every chunk but the last is exactly chunkSize, so offset follows from seq:
                // frontier 15 gives seq 16 and offset 15360.
                offset = seq * chunkSize
                if (offset > total) return Outcome.NO_RESPONSE // inconsistent ack; bail out
                onProgress?.invoke(offset, total)
            }
        }
        if (!link.send(LinkMsg.Blob.End(blobId))) return Outcome.LINK_LOST
        return Outcome.SENT
    }

    private fun awaitAck(seq: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(ackLock) {
            // Loops because a wakeup can carry a smaller ack or none at all.
            while (ackedSeq.get() < seq && !cancelled.get()) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return false
                try {
                    ackLock.wait(left)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        return !cancelled.get() && ackedSeq.get() >= seq
    }

    companion object {
        private const val TAG = "BlobSender"
        private const val NOTHING_ACKED = -2
        private const val BEGIN_ACKED = -1 // Begin's "seq": any ack at all counts
        private const val BEGIN_ACK_TIMEOUT_MS = 4_000L
        private const val ACK_TIMEOUT_MS = 1_200L
        private const val MAX_RETRIES = 5
        private val counter = AtomicInteger(1)
        private fun nextBlobId(): Int = counter.getAndIncrement()
    }
}
