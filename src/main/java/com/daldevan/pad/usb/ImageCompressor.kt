package com.daldevan.pad.usb

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.max

/**
 * Downscales + JPEG-encodes a picked image so it fits a byte budget.
 *
 * Pipeline (all bounded by [TARGET_BYTES]):
 *  1. decode bounds only, pick a power-of-two [BitmapFactory.Options.inSampleSize] that keeps the
 *     long edge <= [MAX_EDGE], then decode with that sample size;
 *  2. binary-search JPEG quality in [MIN_QUALITY, START_QUALITY];
 *  3. if even [MIN_QUALITY] is over budget, halve the resolution and retry (never below [MIN_EDGE]);
 *  4. if nothing fits, encode at [MIN_QUALITY] anyway.
 */
object ImageCompressor {

    /** Byte budget for the encoded image. */
    const val TARGET_BYTES = 300 * 1024

    private const val MAX_EDGE = 2560   // long-edge cap for the sampled decode
    private const val MIN_EDGE = 1280   // never downscale below this
    private const val START_QUALITY = 85
    private const val MIN_QUALITY = 45
    const val MIME = "image/jpeg"

    /** Downscaled, JPEG-encoded image plus its pixel dimensions. */
    data class Result(val bytes: ByteArray, val width: Int, val height: Int) {
        override fun equals(other: Any?): Boolean =
            other is Result && bytes.contentEquals(other.bytes) && width == other.width && height == other.height

        override fun hashCode(): Int = (bytes.contentHashCode() * 31 + width) * 31 + height
    }

    /**
     * Decode + downscale + encode [uri] to <= [TARGET_BYTES]. Returns null if the source can't be
     * decoded at all (corrupt / unsupported / permission revoked).
     */
    fun compress(context: Context, uri: Uri): Result? {
        // A null stream, an unreadable image or an out-of-memory decode all arrive here as null,
        // so callers see one failure value.
        val sampled = decodeScaled(context, uri, MAX_EDGE) ?: return null
        try {
            // Fast path: the sampled decode is already under budget.
            encodeUnder(sampled, TARGET_BYTES)?.let { return Result(it, sampled.width, sampled.height) }

            // Out of byte budget even at MIN_QUALITY: halve the resolution and retry, bounded by the budget.
            var edge = max(sampled.width, sampled.height) / 2
            // work may still be sampled itself; sampled is recycled only in the finally block, so
            // the loop must not recycle it.
            var work = sampled
            // Halving ends the loop, e.g. a 2560 long edge tries 1280 and then stops at 640. If
            // the first halved edge is already below MIN_EDGE (2000 gives 1000), the loop never
            // runs and work stays sampled.
            while (edge >= MIN_EDGE) {
                val scaled = scaleToEdge(work, edge)
                if (work !== sampled) work.recycle()
                work = scaled
                encodeUnder(work, TARGET_BYTES)?.let { return Result(it, work.width, work.height) }
                edge /= 2
            }
            // Does not fit even at the minimum edge + MIN_QUALITY: return the smallest we can.
            val out = ByteArrayOutputStream()
            // This is reached only when every tried size failed encodeUnder, so it encodes the
            // last bitmap tried at the lowest quality.
            work.compress(Bitmap.CompressFormat.JPEG, MIN_QUALITY, out)
            Log.w(TAG, "could not reach the size budget; sending ${out.size()} B")
            return Result(out.toByteArray(), work.width, work.height)
        } finally {
            // Result holds only encoded bytes, so the decoded bitmap is not needed after
            // returning.
            if (!sampled.isRecycled) sampled.recycle()
        }
    }

    /** Binary-search the highest quality that yields <= [target] bytes; null if none does. */
    private fun encodeUnder(bitmap: Bitmap, target: Int): ByteArray? {
        var lo = MIN_QUALITY
        var hi = START_QUALITY
        var best: ByteArray? = null
        while (lo <= hi) {
            // The range is at most 45..85, so the midpoint cannot overflow.
            val q = (lo + hi) / 2
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, q, out)
            val bytes = out.toByteArray()
            // On a fit, the search moves upward to keep the highest passing quality. Otherwise it
            // lowers the ceiling.
            if (bytes.size <= target) { best = bytes; lo = q + 1 } else { hi = q - 1 }
        }
        return best
    }

    /** Decode [uri] sample-subsampled so the long edge stays <= [maxEdge]; null if undecodable. */
    private fun decodeScaled(context: Context, uri: Uri, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (e: Exception) {
            Log.w(TAG, "bounds decode failed: $e"); return null
        }
        // Without a stream the bounds stay 0, and BitmapFactory sets them to -1 when the header
        // can't be read.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // inSampleSize is applied as a power of two. For example, 6000x4000 with maxEdge 2560
        // checks 6000, then 3000, then 1500, giving sample 4.
        while (max(bounds.outWidth, bounds.outHeight) / sample > maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return try {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (e: OutOfMemoryError) {
            // Treat an out-of-memory decode as undecodable rather than crash the process.
            Log.w(TAG, "decode OOM at sample=$sample"); null
        } catch (e: Exception) {
            Log.w(TAG, "decode failed: $e"); null
        }
    }

    private fun scaleToEdge(src: Bitmap, edge: Int): Bitmap {
        // The floor of 1 keeps the division defined.
        val longEdge = max(src.width, src.height).coerceAtLeast(1)
        val f = edge.toFloat() / longEdge
        // createScaledBitmap rejects zero sizes. For example, 2560x1440 at edge 1280 gives f=0.5
        // and 1280x720.
        val w = (src.width * f).toInt().coerceAtLeast(1)
        val h = (src.height * f).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, w, h, true)
    }

    private const val TAG = "ImageCompressor"
}
