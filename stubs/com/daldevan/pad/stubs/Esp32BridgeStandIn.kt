/*
 * Stand-in for the ESP32 USB bridge (hardware), under Robolectric: an ESP32-like UsbDevice
 * (0x303A/0x1001, one vendor-specific interface with bulk IN and OUT) registered with the shadow
 * UsbManager and permitted, whose bulk endpoints are relayed to the desktop (stand-in) over TCP.
 * Robolectric's own connection shadow never fills an IN buffer, so ShadowEsp32Connection (enable
 * it with @Config(shadows = [ShadowEsp32Connection::class])) answers IN transfers from the socket
 * and writes OUT transfers to it. As on a phone, each plug gets its own device address, and a
 * connection opened on an earlier plug fails its transfers (-1) once that plug is pulled.
 */
package com.daldevan.pad.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers

/**
 * Each attach opens a TCP socket whose reader thread queues whatever the desktop sends, builds a
 * fresh device and records the plug under that device's name. ShadowEsp32Connection looks the plug
 * up by name on every transfer, so once detach removes it, later transfers return -1.
 */
object Esp32BridgeStandIn {
    private const val SERIAL = "k2pad-bridge"

    /** One plug's relay to the desktop; a connection finds it by its device's address. */
    internal class Plug(val socket: Socket) {
        val fromDesktop = LinkedBlockingQueue<ByteArray>()
    }

    /** The plugged-in bridges by device address; an unplugged one is gone, so its old connections fail. */
    internal val plugs = ConcurrentHashMap<String, Plug>()
    private val plugCount = AtomicInteger()

    /** Plugs the bridge in: registers the device (permitted) under a new address and connects its relay to the desktop at [host]:[port]. */
    fun attach(context: Context, host: String, port: Int): UsbDevice {
        val plug = Plug(Socket(host, port))
        Thread({
            val buf = ByteArray(512)
            while (true) {
                val n = runCatching { plug.socket.getInputStream().read(buf) }.getOrDefault(-1)
                if (n < 0) break
                plug.fromDesktop.add(buf.copyOf(n))
            }
        }, "esp32-relay").apply { isDaemon = true }.start()
        val bulkIn = UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val bulkOut = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val vendor = UsbInterface(0, 0, "vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
        vendor.setEndpoints(arrayOf(bulkIn, bulkOut))
        val config = UsbConfiguration(1, "cfg", 0x80, 50)
        config.setInterfaces(arrayOf(vendor))
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/%03d".format(plugCount.incrementAndGet() + 1), 0x303A, 0x1001, 0, 0, 0, "Espressif", "K2 bridge", "1.00",
            arrayOf(config), SERIAL, false, false, false, false, false,
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = SERIAL })
        plugs[device.deviceName] = plug
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    /** Unplugs the bridge: the transfers of connections opened on it fail from now on. */
    fun detach(context: Context, device: UsbDevice) {
        plugs.remove(device.deviceName)?.let { runCatching { it.socket.close() } }
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
    }
}

@Implements(UsbDeviceConnection::class)
class ShadowEsp32Connection : ShadowUsbDeviceConnection() {
    @RealObject private lateinit var connection: UsbDeviceConnection
    private val deviceName by lazy { ReflectionHelpers.getField<UsbDevice>(connection, "mDevice").deviceName }
    private var pending: ByteArray? = null

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val plug = Esp32BridgeStandIn.plugs[deviceName] ?: return -1
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            return runCatching { plug.socket.getOutputStream().write(buffer, 0, length); length }.getOrDefault(-1)
        }
        // A timeout of 0 polls the queue without waiting and gives -1 when it is empty, whereas
        // Android's bulkTransfer treats 0 as an infinite wait.
        val data = pending ?: plug.fromDesktop.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, data.size)
        data.copyInto(buffer, 0, 0, n)
        pending = if (n < data.size) data.copyOfRange(n, data.size) else null
        return n
    }
}
