/*
 * Runs when a USB device attaches and hands a matching ESP32 bridge to CursorLinkService as a
 * foreground-service start. The device comes from the intent extra or, failing that, from the
 * first connected device that Esp32VendorConnection.matches accepts. If overlay permission is not
 * granted, it opens MainActivity instead and starts no service. Every path ends in finish, so the
 * activity never stays on screen.
 */
package com.daldevan.pad.usb

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.daldevan.pad.MainActivity
import com.daldevan.pad.link.CursorLinkService

/** Invisible shim: hands an attached ESP32 bridge to CursorLinkService, then finishes. */
class UsbDeviceAttachActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The live device list covers launches whose intent carries no device extra.
        val device = intentDevice() ?: liveDevice()
        if (device != null && Esp32VendorConnection.matches(device)) {
            Log.i(TAG, "ESP32 bridge attached: ${device.deviceName}")
            if (!Settings.canDrawOverlays(this)) {
                Log.w(TAG, "overlay permission missing on attach; opening the App to ask")
                // NEW_TASK is needed to start an activity this way, and CLEAR_TOP brings an
                // existing MainActivity back to the top instead of stacking another copy.
                startActivity(
                  Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                )
                finish()
                return
            }
            val connect = Intent(this, CursorLinkService::class.java).apply {
                action = CursorLinkService.ACTION_USB_DEVICE_ATTACHED
                putExtra(UsbManager.EXTRA_DEVICE, device)
            }
            try {
                // startForegroundService can throw, for example when background starts are
                // restricted; the failure is only logged and the activity still finishes.
                ContextCompat.startForegroundService(this, connect)
            } catch (error: Exception) {
                Log.w(TAG, "startForegroundService failed: $error")
            }
        } else {
            Log.w(TAG, "attach intent carried no matching device")
        }
        finish()
    }

    /**
     * API 33 added the typed getParcelableExtra; older releases use the deprecated untyped form.
     */
    private fun intentDevice(): UsbDevice? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        }

    private fun liveDevice(): UsbDevice? =
        (getSystemService(USB_SERVICE) as? UsbManager)
            ?.deviceList
            ?.values
            ?.firstOrNull { Esp32VendorConnection.matches(it) }

    companion object {
        private const val TAG = "UsbDeviceAttach"
    }
}
