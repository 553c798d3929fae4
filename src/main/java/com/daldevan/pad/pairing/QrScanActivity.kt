/*
 * Shows a full-screen barcode scanner whose setup is read from the launching intent and any saved
 * state. The capture manager is built in onCreate and lives for the activity's lifetime. Every
 * later lifecycle callback, saved-state write and permission result is also handed to it.
 */
package com.daldevan.pad.pairing

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

// Hosts ZXing's CaptureManager in a bare DecoratedBarcodeView and forwards the lifecycle to it.

class QrScanActivity : AppCompatActivity() {
    private lateinit var barcodeView: DecoratedBarcodeView
    private lateinit var capture: CaptureManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        setContentView(barcodeView)
        capture = CaptureManager(this, barcodeView)
        // Reads the scan options from the intent and restores saved state; this must run before
        // decode so scanning starts with those settings.
        capture.initializeFromIntent(intent, savedInstanceState)
        capture.decode()
    }

    override fun onResume() { super.onResume(); capture.onResume() }
    override fun onPause() { super.onPause(); capture.onPause() }
    override fun onDestroy() { super.onDestroy(); capture.onDestroy() }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); capture.onSaveInstanceState(outState) }

    @Deprecated("Forwarded to ZXing CaptureManager")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The capture manager sees the permission result before the activity's own handling runs.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
