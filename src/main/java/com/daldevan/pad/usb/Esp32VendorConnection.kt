/*
 * Runs a USB data link to an ESP32 over a claimed vendor-specific interface. open finds the bulk
 * IN/OUT pair, claims the interface and starts a reader thread. That thread polls the IN endpoint,
 * feeds the bytes to the shared codec and hands each decoded message to onMessage. send encodes a
 * message into frames and writes them packet by packet under writeLock, updating counters that
 * drainSendStats reports and resets. The volatile running flag ties these together: close clears
 * it, and so can write failures. close then waits for the reader and releases the connection under
 * the same lock send uses.
 */
package com.daldevan.pad.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** USB data link to an ESP32 over a claimed vendor-specific interface and its bulk endpoints. */
class Esp32VendorConnection(
    private val manager: UsbManager,
    val device: UsbDevice,
    private val onMessage: (LinkMsg) -> Unit,
    private val onClosed: (UsbDataLink) -> Unit = {},
    // optional read-loop instrumentation (read-wait ns, inter-read gap ns per bulk read)
    private val onReadTiming: ((readWaitNs: Long, gapNs: Long) -> Unit)? = null,
) : UsbDataLink {

    override val maxFramePayload = UsbFrame.MAX_PAYLOAD
    // BlobSender reads this as the number of chunks to send before it waits for a cumulative ack.
    override val blobWindow = 16

    // feed is only called on the reader thread, and encode only while send holds writeLock.
    private val codec = UsbLinkCodec(maxFramePayload)
    private var connection: UsbDeviceConnection? = null
    private var iface: UsbInterface? = null
    private var epIn: UsbEndpoint? = null
    private var epOut: UsbEndpoint? = null
    private var readThread: Thread? = null
    private val writeLock = Any()
    // Counts consecutive negative bulk writes; any chunk that is accepted resets it to zero.
    private val writeFailures = AtomicInteger(0)
    // These send counters accumulate until drainSendStats swaps them back to zero.
    private val statLockWaitNs = AtomicLong(0)
    private val statWriteNs = AtomicLong(0)
    private val statLockWaitMaxNs = AtomicLong(0)
    private val statChunks = AtomicLong(0)
    private val statSends = AtomicLong(0)
    private val statBackPressure = AtomicLong(0)

    // Controls the read loop and backs isOpen; it is cleared by close, by a write exception, or
    // after repeated failed writes.
    @Volatile private var running = false

    override val isOpen: Boolean get() = running

    /** Claims the vendor interface; false = no vendor interface (old firmware), denied, or claim failed. */
    fun open(): Boolean {
        val (itf, inEp, outEp) = findVendorInterface(device) ?: run {
            Log.i(TAG, "no vendor interface on ${device.deviceName} (old firmware?)")
            return false
        }
        // openDevice may throw SecurityException or return null; either way open returns false.
        val conn = try {
            manager.openDevice(device)
        } catch (e: SecurityException) {
            Log.w(TAG, "openDevice denied: $e"); null
        } ?: return false
        // On a failed claim the device connection is closed here so it is not left open.
        if (!conn.claimInterface(itf, false)) {
            Log.w(TAG, "claimInterface(vendor) failed")
            conn.close()
            return false
        }
        connection = conn
        iface = itf
        epIn = inEp
        epOut = outEp
        // running must be true before the thread starts, or the loop would exit at once and fire
        // onClosed.
        running = true
        // The thread is given the local conn and inEp, so close nulling the fields does not affect
        // its reads.
        readThread = Thread({ readLoop(conn, inEp) }, "k2pad-esp32-read").also { it.start() }
        Log.i(TAG, "ESP32 vendor interface claimed (itf ${itf.id})")
        return true
    }

    private fun readLoop(conn: UsbDeviceConnection, inEp: UsbEndpoint) {
        // Holds 8 max-size packets, with a 64-byte floor; for example, a 64-byte endpoint gives a
        // 512-byte buffer and a 512-byte endpoint gives 4096.
        val buf = ByteArray(inEp.maxPacketSize.coerceAtLeast(64) * 8)
        // A value of -1 means no earlier read exists, so the first read adds no gap.
        var lastReadDoneNs = -1L
        var accWaitNs = 0L
        var accGapNs = 0L
        while (running) {
            val beforeNs = if (onReadTiming != null) System.nanoTime() else 0L
            val n = try {
                // The 200 ms timeout lets the loop recheck running; only a thrown exception or a
                // cleared flag ends the loop.
                conn.bulkTransfer(inEp, buf, buf.size, READ_TIMEOUT_MS)
            } catch (e: Exception) {
                Log.i(TAG, "ESP32 read ended: $e"); break
            }
            if (onReadTiming != null) {
                val doneNs = System.nanoTime()
                accWaitNs += doneNs - beforeNs
                if (lastReadDoneNs >= 0L) accGapNs += beforeNs - lastReadDoneNs
                lastReadDoneNs = doneNs
            }
            // Timeouts and errors keep looping, and their wait time rolls into the next read that
            // returns data.
            if (n <= 0) continue
            if (onReadTiming != null) {
                // Reports the totals since the last data-bearing read, timed-out reads included.
                onReadTiming.invoke(accWaitNs, accGapNs)
                accWaitNs = 0L; accGapNs = 0L
            }
            // One read may complete zero or several messages; onMessage runs on this reader
            // thread.
            for (msg in codec.feed(buf, n)) onMessage(msg)
        }
        running = false
        // onClosed fires from the reader thread whenever the loop ends, including after close.
        onClosed(this)
    }

    override fun send(msg: LinkMsg): Boolean {
        val conn = connection ?: return false
        val outEp = epOut ?: return false
        // This time is taken before the lock so that the time spent waiting for it is measured.
        val tReqNs = System.nanoTime()
        synchronized(writeLock) {
            val tGotNs = System.nanoTime()
            val waitNs = tGotNs - tReqNs
            statLockWaitNs.addAndGet(waitNs)
            statLockWaitMaxNs.accumulateAndGet(waitNs) { a, b -> if (a > b) a else b }
            statSends.incrementAndGet()
            try {
                for (frame in codec.encode(msg)) {
                    var off = 0
                    // one bulk transfer per max-packet-size chunk of the frame
                    while (off < frame.size) {
                        // A 150-byte frame on a 64-byte endpoint goes out as transfers of 64, 64
                        // and 22 bytes.
                        val len = minOf(outEp.maxPacketSize, frame.size - off)
                        statChunks.incrementAndGet()
                        val sent = try {
                            conn.bulkTransfer(outEp, frame.copyOfRange(off, off + len), len, WRITE_TIMEOUT_MS)
                        } catch (e: Exception) {
                            Log.i(TAG, "ESP32 write failed: $e"); running = false; return false
                        }
                        // The message is abandoned part-way through; after the fourth consecutive
                        // failure, running is cleared, which also stops the read loop.
                        if (sent < 0) {
                            statBackPressure.incrementAndGet()
                            if (writeFailures.incrementAndGet() >= WRITE_FAILURES_BEFORE_CLOSED) {
                                Log.w(TAG, "vendor link lost after $WRITE_FAILURES_BEFORE_CLOSED failed writes")
                                running = false
                            }
                            return false
                        }
                        writeFailures.set(0)
                        off += sent
                    }
                }
                return true
            } finally {
                // The write time counts from getting the lock, failure returns included.
                statWriteNs.addAndGet(System.nanoTime() - tGotNs)
            }
        }
    }

    override fun drainSendStats(): String {
        val sends = statSends.getAndSet(0)
        val chunks = statChunks.getAndSet(0)
        val lockNs = statLockWaitNs.getAndSet(0)
        val lockMaxNs = statLockWaitMaxNs.getAndSet(0)
        val writeNs = statWriteNs.getAndSet(0)
        val backPressure = statBackPressure.getAndSet(0)
        // Integer division truncates the values, so 1,999,999 ns reports as 1 ms.
        return "usbTx sends=$sends chunks=$chunks lockWaitMs=${lockNs / 1_000_000} " +
            "lockWaitMaxMs=${lockMaxNs / 1_000_000} writeMs=${writeNs / 1_000_000} backPressure=$backPressure"
    }

    override fun close() {
        // Clearing running first lets the reader exit within one read timeout, well inside the
        // join wait.
        running = false
        // join the read thread (briefly) before releasing the connection it reads from
        val thread = readThread
        // A self-join is skipped when close runs on the reader thread, for example from onClosed.
        if (thread != null && thread != Thread.currentThread()) {
            runCatching { thread.join(CLOSE_JOIN_MS) }
        }
        // Taking writeLock lets an in-progress send finish before the connection is released.
        synchronized(writeLock) {
            val conn = connection
            val itf = iface
            if (conn != null && itf != null) runCatching { conn.releaseInterface(itf) }
            runCatching { conn?.close() }
            connection = null
            iface = null
            epIn = null
            epOut = null
        }
    }

    companion object {
        private const val TAG = "Esp32Vendor"
        const val ESP32_VID = 0x303A
        const val ESP32_PID = 0x1001
        private const val READ_TIMEOUT_MS = 200
        private const val WRITE_TIMEOUT_MS = 500
        private const val WRITE_FAILURES_BEFORE_CLOSED = 4
        private const val CLOSE_JOIN_MS = 400L

        /**
         * Only the vendor id is compared; the product id is not checked.
         */
        fun matches(device: UsbDevice): Boolean = device.vendorId == ESP32_VID

        /** The vendor-specific (0xFF) interface with one IN and one OUT bulk endpoint. */
        fun findVendorInterface(device: UsbDevice): Triple<UsbInterface, UsbEndpoint, UsbEndpoint>? {
            // Returns the first vendor-class interface that has both a bulk IN and a bulk OUT
            // endpoint.
            for (i in 0 until device.interfaceCount) {
                val itf = device.getInterface(i)
                if (itf.interfaceClass != UsbConstants.USB_CLASS_VENDOR_SPEC) continue
                var inEp: UsbEndpoint? = null
                var outEp: UsbEndpoint? = null
                for (e in 0 until itf.endpointCount) {
                    val ep = itf.getEndpoint(e)
                    if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
                    // Any non-IN endpoint counts as OUT, and a later endpoint in the same
                    // direction replaces an earlier one.
                    if (ep.direction == UsbConstants.USB_DIR_IN) inEp = ep else outEp = ep
                }
                if (inEp != null && outEp != null) return Triple(itf, inEp, outEp)
            }
            return null
        }
    }
}
