/*
 * Drives the app's one control screen, where buttons and switches only write settings or call into
 * CursorLinkService's companion, which owns the link itself. A scanned QR text is checked with
 * parsePairing before it is saved and the LAN reconnect is woken. A picked image is compressed and
 * streamed on a worker thread while a dialog shows progress and offers cancel. The screen listens
 * to link status only between onResume and onPause, and reads CursorLinkService.status on resume
 * to catch changes made while it was hidden. Overlay permission and keep-alive mode changes reach
 * the running service through refreshOverlay.
 */
package com.daldevan.pad

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.daldevan.pad.link.CursorLinkService
import com.daldevan.pad.livestream.LiveStreamSettings
import com.daldevan.pad.overlay.KeepAliveSettings
import com.daldevan.pad.pairing.QrScanActivity
import com.daldevan.pad.usb.BlobSender
import com.daldevan.pad.usb.ImageCompressor
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlin.concurrent.thread

/** The main screen: link status, pairing, the overlay permission, keep-alive mode, live-stream switch and image upload. */
class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var grantButton: Button

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * before the activity starts. A cancelled scan gives null contents, which onScanned ignores.
     */
    private val scan = registerForActivityResult(ScanContract()) { result -> onScanned(result.contents) }
    /**
     * GetContent gives null when the user backs out of the picker, and then nothing is uploaded.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::upload) }

    /**
     * Used both ways: forward to check the saved mode's button, and in reverse to turn a checked
     * id back into a mode. A stored mode missing from this map leaves no button checked.
     */
    private val modeIds = mapOf(
        KeepAliveSettings.MODE_OFF to R.id.keepaliveModeOff,
        KeepAliveSettings.MODE_BALL to R.id.keepaliveModeBall,
        KeepAliveSettings.MODE_PIXEL to R.id.keepaliveModePixel,
        KeepAliveSettings.MODE_CORNERS to R.id.keepaliveModeCorners,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        findViewById<View>(R.id.scanButton).setOnClickListener {
            scan.launch(
                ScanOptions()
                    .setCaptureActivity(QrScanActivity::class.java)
                    .setPrompt(getString(R.string.scan_prompt))
                    .setBeepEnabled(false),
            )
        }
        findViewById<View>(R.id.disconnectButton).setOnClickListener { CursorLinkService.stop(this) }
        // Kept in a field so onResume can relabel and enable it after the user returns from the
        // system settings screen.
        grantButton = addOverlayPermissionRow(findViewById(R.id.permList))

        val modeGroup = findViewById<RadioGroup>(R.id.keepaliveModeGroup)
        // The saved mode is checked before the listener is attached below, so restoring it does
        // not write it back or refresh the overlay.
        modeIds[KeepAliveSettings.mode(this)]?.let(modeGroup::check)
        modeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = modeIds.entries.firstOrNull { it.value == checkedId }?.key ?: return@setOnCheckedChangeListener
            KeepAliveSettings.setMode(this, mode)
            // The companion's refreshOverlay does nothing while the service is not running.
            CursorLinkService.refreshOverlay()
        }

        val liveStream = findViewById<SwitchCompat>(R.id.liveStreamSwitch)
        // The switch is set before its listener is attached, so restoring the saved value does not
        // write it back.
        liveStream.isChecked = LiveStreamSettings.enabled(this)
        liveStream.setOnCheckedChangeListener { _, enabled -> LiveStreamSettings.setEnabled(this, enabled) }

        findViewById<View>(R.id.uploadButton).setOnClickListener { pickImage.launch("image/*") }

        // Only on a fresh start, not on a configuration recreation, so rotating the screen does
        // not restart the LAN connect and reset the backoff. wakeLanReconnect does nothing while
        // unpaired.
        if (savedInstanceState == null) CursorLinkService.wakeLanReconnect(this)
    }

    override fun onResume() {
        super.onResume()
        // publishStatus invokes this callback on the main thread, so it may touch the view
        // directly. The read on the next line covers any status published while the screen was
        // paused.
        CursorLinkService.onStatus = { statusText.setText(it) }
        statusText.setText(CursorLinkService.status)
        // Checked on every resume, because the grant button sends the user to system settings and
        // the answer is only known after they come back.
        val granted = Settings.canDrawOverlays(this)
        grantButton.setText(if (granted) R.string.granted else R.string.grant)
        grantButton.isEnabled = !granted
        // refreshOverlay treats a missing permission as mode off, so a permission granted just now
        // shows the saved mode's windows.
        CursorLinkService.refreshOverlay()
    }

    override fun onPause() {
        // Cleared so the service stops writing into this paused screen's views.
        CursorLinkService.onStatus = null
        super.onPause()
    }

    /**
     * Inflates a two-line platform list row with the permission's title and explanation, adds a
     * separate button after it, and returns that button for onResume to update.
     */
    private fun addOverlayPermissionRow(list: LinearLayout): Button {
        val row = layoutInflater.inflate(android.R.layout.simple_list_item_2, list, false)
        row.findViewById<TextView>(android.R.id.text1).setText(R.string.perm_overlay_title)
        row.findViewById<TextView>(android.R.id.text2).setText(R.string.perm_overlay_body)
        val button = Button(this)
        button.setOnClickListener {
            // The package: URI opens the overlay permission page for this app rather than the
            // general list.
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        list.addView(row)
        list.addView(button)
        return button
    }

    /** A scanned HOST:PORT becomes the pairing and the link connects to it; other text saves nothing. */
    private fun onScanned(text: String?) {
        if (text == null) return
        if (CursorLinkService.parsePairing(text) == null) {
            Toast.makeText(this, R.string.invalid_qr, Toast.LENGTH_LONG).show()
            return
        }
        // The text is stored as scanned, trimmed, and is parsed again on every read.
        CursorLinkService.savePairing(this, text)
        // wakeLan keeps an open connection only when it already points at this pairing; a
        // different HOST:PORT closes it and connects to the new one.
        CursorLinkService.wakeLanReconnect(this)
    }

    /** Compresses the picked image and sends it over the current link, with progress and cancel in a dialog. */
    private fun upload(uri: Uri) {
        // sender, cancelled and finished are read and written only on the main thread: in the
        // click listener and inside runOnUiThread blocks.
        var sender: BlobSender? = null
        var cancelled = false
        var finished = false
        // Not cancelable, so only the dialog's button can close it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.usb_upload_title)
            .setMessage(R.string.usb_upload_compressing)
            .setNegativeButton(R.string.usb_upload_cancel, null)
            .setCancelable(false)
            .show()
        // The button exists only after show(). Its own listener replaces the builder's default,
        // which would dismiss the dialog while the send is still running.
        val button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        button.setOnClickListener {
            // Before the upload ends a press cancels it; once the result is shown the same button
            // dismisses the dialog.
            if (finished) dialog.dismiss() else { cancelled = true; sender?.cancel() }
        }
        thread(name = "k2pad-upload") {
            // Compression runs on the worker thread; a null result means the image could not be
            // read.
            val image = ImageCompressor.compress(this, uri)
            // A single read: null when the service is not running or neither route is open.
            val link = CursorLinkService.currentLink()
            val message = when {
                image == null -> R.string.usb_upload_unreadable
                link == null -> R.string.usb_upload_no_link
                else -> {
                    val blob = BlobSender(link, image.bytes, ImageCompressor.MIME)
                    blob.onProgress = { sent, total ->
                        runOnUiThread { dialog.setMessage(getString(R.string.usb_upload_progress, sent, total)) }
                    }
                    // The sender is handed to the main thread here. A cancel pressed during
                    // compression, while sender was still null, is applied at once through the
                    // cancelled flag.
                    runOnUiThread { sender = blob; if (cancelled) blob.cancel() }
                    // Published so the service's message handler feeds this blob the desktop's
                    // acks.
                    CursorLinkService.blobSender = blob
                    // The finally clears the published sender even when send throws.
                    val outcome = try { blob.send() } finally { CursorLinkService.blobSender = null }
                    when (outcome) {
                        BlobSender.Outcome.SENT -> R.string.usb_upload_done
                        BlobSender.Outcome.NO_RESPONSE -> R.string.usb_upload_no_response
                        BlobSender.Outcome.LINK_LOST -> R.string.usb_upload_failed
                        BlobSender.Outcome.CANCELLED -> R.string.usb_upload_cancelled
                    }
                }
            }
            // After this, finished is true and the relabelled button dismisses the dialog.
            runOnUiThread {
                finished = true
                dialog.setMessage(getString(message))
                button.setText(android.R.string.ok)
            }
        }
    }
}
