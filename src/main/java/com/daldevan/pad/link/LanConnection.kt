/*
 * Wraps a TCP socket as a UsbDataLink. open connects with a timeout and starts a reader thread
 * that decodes incoming bytes with the codec and hands each message to onMessage. send encodes a
 * message into frames and writes them under a lock, so frames from concurrent senders never
 * interleave. A read or write failure closes the socket, and the reader then reports the end once
 * through onClosed.
 */
package com.daldevan.pad.link

import android.util.Log
import com.daldevan.pad.usb.LinkMsg
import com.daldevan.pad.usb.UsbDataLink
import com.daldevan.pad.usb.UsbFrame
import com.daldevan.pad.usb.UsbLinkCodec
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** The LAN route: the same frames as the USB bridge ([UsbLinkCodec]) over a TCP socket to the desktop. */
class LanConnection(
    val host: String,
    val port: Int,
    private val onMessage: (LinkMsg) -> Unit,
    private val onClosed: (UsbDataLink) -> Unit,
) : UsbDataLink {

    override val maxFramePayload = UsbFrame.MAX_PAYLOAD
    override val blobWindow = 16

    private val codec = UsbLinkCodec(maxFramePayload)
    /**
     * Created with the instance and closed for good by close, so each LanConnection connects at
     * most once; reconnecting means building a new one.
     */
    private val socket = Socket()
    private val writeLock = Any()

    @Volatile private var running = false

    override val isOpen: Boolean get() = running

    /** Connects and starts the reader; false when the desktop cannot be reached. */
    fun open(): Boolean {
        try {
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            // Disables Nagle's algorithm, so small frames go out at once instead of waiting to be
            // batched.
            socket.tcpNoDelay = true
        } catch (e: IOException) {
            Log.i(TAG, "connect $host:$port failed: $e")
            runCatching { socket.close() }
            return false
        }
        // Set only after a successful connect, so isOpen and send refuse work before then.
        running = true
        Thread({ readLoop() }, "k2pad-lan-read").start()
        Log.i(TAG, "connected to $host:$port")
        return true
    }

    private fun readLoop() {
        val buf = ByteArray(4096)
        try {
            val input = socket.getInputStream()
            while (running) {
                val n = input.read(buf)
                // A negative count means the desktop closed its end of the stream.
                if (n < 0) break
                for (msg in codec.feed(buf, n)) onMessage(msg)
            }
        } catch (e: IOException) {
            Log.i(TAG, "LAN read ended: $e")
        }
        // Runs on the reader thread after any kind of end, so onClosed fires once per connection,
        // whether the desktop, a failed write or close ended it.
        close()
        onClosed(this)
    }

    override fun send(msg: LinkMsg): Boolean {
        if (!running) return false
        synchronized(writeLock) {
            return try {
                val out = socket.getOutputStream()
                for (frame in codec.encode(msg)) out.write(frame)
                out.flush()
                true
            } catch (e: IOException) {
                Log.i(TAG, "LAN write failed: $e")
                // Closing here makes the reader's blocked read fail, so the reader reports the
                // closure.
                close()
                false
            }
        }
    }

    override fun close() {
        running = false
        // Closing the socket also unblocks a read in progress, letting the read loop end.
        runCatching { socket.close() }
    }

    companion object {
        private const val TAG = "LanConnection"
        private const val CONNECT_TIMEOUT_MS = 3_000
    }
}
