/*
 * Stand-in for the desktop program (not part of this project): a small server on 127.0.0.1 that
 * speaks the link's frames with the app's own usb/ codec. It prints the pairing text, prints every
 * message the phone sends, acks blobs as the desktop does and saves a received image after checking
 * its length and SHA-256. Typed commands: topology, calibrate [raw], rotate TARGET, probe, finish,
 * quit.
 *
 *   java -cp ... com.daldevan.pad.stubs.DesktopStandInKt PORT [DIR]
 */
package com.daldevan.pad.stubs

import com.daldevan.pad.usb.LinkMsg
import com.daldevan.pad.usb.UsbLinkCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

/**
 * One thread accepts phones on the loopback port and makes each new socket the target of command
 * and send. Every peer gets its own reader thread, which decodes frames with UsbLinkCodec and
 * passes each message to onMessage. A blob is rebuilt from chunks taken strictly in sequence after
 * its Begin. It is acked at 0, after every 16 chunks and when the length is reached, and at End it
 * is saved only if its length and SHA-256 match.
 */
class DesktopStandIn(port: Int, private val saveDir: File = File("."), private val echo: Boolean = false) {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    val port: Int = server.localPort
    val pairingText: String get() = "127.0.0.1:$port"

    /** Every text message the phone sent, in order of arrival. */
    val texts = LinkedBlockingQueue<String>()

    /** Every image saved, after its length and SHA-256 matched. */
    val saved = LinkedBlockingQueue<File>()

    @Volatile private var latest: Peer? = null

    init {
        Thread({
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                latest = Peer(socket).also { Thread(it::readLoop, "desktop-peer").start() }
                say("phone connected from ${socket.remoteSocketAddress}")
            }
        }, "desktop-accept").apply { isDaemon = true }.start()
    }

    /** Sends one typed command to the phone that connected last; false for an unknown command or no phone. */
    fun command(line: String): Boolean {
        val words = line.trim().split(Regex("\\s+"))
        val json = when (words[0]) {
            "topology" -> JSONObject().put("type", "topology")
            "calibrate" -> JSONObject().put("type", "calibrate").put("rawTest", words.getOrNull(1) == "raw")
            "rotate" -> JSONObject().put("type", "setRotation").put("target", words.getOrNull(1) ?: "landscape")
            "probe" -> JSONObject().put("type", "probeGeometry")
            "finish" -> JSONObject().put("type", "finishCalibration")
            else -> return false
        }
        return latest?.send(LinkMsg.Text(json.toString())) ?: false
    }

    /** Sends one message to the phone that connected last. */
    fun send(msg: LinkMsg): Boolean = latest?.send(msg) ?: false

    fun close() {
        runCatching { server.close() }
        latest?.socket?.let { runCatching { it.close() } }
    }

    private fun say(line: String) {
        if (echo) println(line)
    }

    private inner class Peer(val socket: Socket) {
        private val codec = UsbLinkCodec()
        private var begin: LinkMsg.Blob.Begin? = null
        private val blob = ByteArrayOutputStream()
        private var nextSeq = 0

        fun send(msg: LinkMsg): Boolean = synchronized(this) {
            runCatching { codec.encode(msg).forEach(socket.getOutputStream()::write) }.isSuccess
        }

        fun readLoop() {
            val buf = ByteArray(4096)
            val input = socket.getInputStream()
            while (true) {
                val n = runCatching { input.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                codec.feed(buf, n).forEach(::onMessage)
            }
            say("phone disconnected")
        }

        private fun onMessage(msg: LinkMsg) {
            when (msg) {
                is LinkMsg.Text -> { texts.add(msg.asString()); say("phone: ${msg.asString()}") }
                is LinkMsg.Blob.Begin -> {
                    begin = msg; blob.reset(); nextSeq = 0
                    say("blob ${msg.blobId}: ${msg.totalLen} bytes of ${msg.mime}")
                    send(LinkMsg.Blob.Ack(msg.blobId, 0))
                }
                is LinkMsg.Blob.Chunk -> {
                    val b = begin ?: return
                    if (msg.blobId != b.blobId || msg.seq != nextSeq) return
                    blob.write(msg.bytes); nextSeq++
                    if (nextSeq % WINDOW == 0 || blob.size() >= b.totalLen) send(LinkMsg.Blob.Ack(b.blobId, nextSeq))
                }
                is LinkMsg.Blob.End -> {
                    val b = begin?.takeIf { it.blobId == msg.blobId } ?: return
                    val bytes = blob.toByteArray()
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes)
                    if (bytes.size != b.totalLen || !sha.contentEquals(b.sha256)) {
                        say("blob ${b.blobId} rejected: ${bytes.size} bytes, hash mismatch=${!sha.contentEquals(b.sha256)}")
                    } else {
                        val file = File(saveDir, "received-${b.blobId}.jpg").also { it.writeBytes(bytes) }
                        saved.add(file)
                        say("blob ${b.blobId} saved to ${file.absolutePath} (SHA-256 matches)")
                    }
                    begin = null
                }
                else -> say("phone sent $msg")
            }
        }
    }

    private companion object {
        const val WINDOW = 16
    }
}

fun main(args: Array<String>) {
    val desktop = DesktopStandIn(args.getOrNull(0)?.toInt() ?: 0, File(args.getOrNull(1) ?: "."), echo = true)
    println("pairing: ${desktop.pairingText}")
    println("commands: topology | calibrate [raw] | rotate landscape|portrait|reverseLandscape | probe | finish | quit")
    while (true) {
        val line = readLine() ?: break
        if (line.isBlank()) continue
        if (line.trim() == "quit") break
        if (!desktop.command(line)) println("not sent: unknown command or no phone connected")
    }
    desktop.close()
}
