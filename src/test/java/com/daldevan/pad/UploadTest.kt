/*
 * Drives the image upload end to end under Robolectric. PhoneOs launches MainActivity and taps its
 * button, a DesktopStandIn peer receives the upload, and the dialog text reports the result. Each
 * test builds its own photo in a temporary folder. tearDown destroys the services PhoneOs started
 * and closes the desktop peer, so no link carries into the next test. The compressor test calls
 * ImageCompressor directly, with no link at all.
 */
package com.daldevan.pad

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.widget.TextView
import com.daldevan.pad.link.CursorLinkService
import com.daldevan.pad.stubs.DesktopStandIn
import com.daldevan.pad.stubs.PhoneOs
import com.daldevan.pad.usb.ImageCompressor
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Native graphics mode lets Bitmap encode and decode real pixels, which both the generated photo
 * and the compressor depend on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val os = PhoneOs(app)
    private val desktop = DesktopStandIn(0, File("target"))

    @After
    fun tearDown() {
        os.services.values.forEach { it.destroy() }
        desktop.close()
    }

    /** A photo-like PNG: a smooth gradient with a little noise. */
    private fun photo(width: Int, height: Int): File {
        // A fixed seed gives the same noise, and so the same encoded size, on every run.
        val random = java.util.Random(1)
        val pixels = IntArray(width * height) { i ->
            val x = i % width; val y = i / width
            // Red follows x and blue is noisy around 128, so the image does not shrink to almost
            // nothing the way a flat fill would. Red can reach 254 + 7 = 261 at the right edge,
            // hence the modulo.
            Color.rgb((x * 255 / width + random.nextInt(8)) % 256, (y * 255 / height) % 256, 128 + random.nextInt(8))
        }
        val file = folder.newFile("photo.png")
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Reads the body text of the most recently shown dialog, which is where the upload result
     * appears.
     */
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun `a picked image reaches the desktop whole and the dialog says done`() {
        CursorLinkService.savePairing(app, desktop.pairingText)
        os.imageAnswer = photo(1600, 1200)
        os.launch(Intent(app, MainActivity::class.java))
        // Tapping before a link exists would give the no-link message instead.
        assertTrue(os.runUntil { CursorLinkService.currentLink() != null })
        os.tap("uploadButton")
        // The upload gets up to 15 seconds because the whole image is compressed and streamed
        // first.
        assertTrue(os.runUntil(15_000) { dialogMessage() == app.getString(R.string.usb_upload_done) })
        val saved = desktop.saved.poll(1, TimeUnit.SECONDS)
        assertNotNull("saved after its length and SHA-256 matched", saved)
        // More than 1000 bytes shows that real image data arrived.
        assertTrue(saved!!.length() > 1000)
    }

    @Test
    fun `without a link the upload shows no link`() {
        os.imageAnswer = photo(64, 48)
        os.launch(Intent(app, MainActivity::class.java))
        os.tap("uploadButton")
        assertTrue(os.runUntil { dialogMessage() == app.getString(R.string.usb_upload_no_link) })
    }

    @Test
    fun `compressor keeps a large photo under budget and refuses what is not an image`() {
        val result = ImageCompressor.compress(app, Uri.fromFile(photo(3000, 2000)))!!
        assertTrue(result.bytes.size <= ImageCompressor.TARGET_BYTES)
        // A 3000 by 2000 source comes out at 1500 by 1000, half on each side, so the 3:2 shape is
        // kept.
        assertEquals(listOf(1500, 1000), listOf(result.width, result.height))
        val notImage = folder.newFile("notes.txt").apply { writeText("not an image") }
        // Text content yields null rather than an exception.
        assertNull(ImageCompressor.compress(app, Uri.fromFile(notImage)))
    }
}
