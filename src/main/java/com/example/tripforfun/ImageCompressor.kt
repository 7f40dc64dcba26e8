package com.example.tripforfun

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.InputStream
import java.util.UUID

/**
 * Saves photos the user picks or takes as the app's own copies: scaled so the longer side is at
 * most MAX_DIMENSION_PX, upright, WebP at QUALITY, in filesDir/poi_photos (the media root user
 * sync reads). The result is the saved file's absolute path, or null when the source could not be
 * read or the copy could not be written.
 */
object ImageCompressor {
    private const val PHOTO_DIR = "poi_photos"
    private const val MAX_DIMENSION_PX = 1600
    private const val QUALITY = 80

    fun compressAndSave(context: Context, uri: Uri): String? =
        compressAndSave(context) { context.contentResolver.openInputStream(uri) }

    fun compressAndSave(context: Context, file: File): String? =
        compressAndSave(context) { file.takeIf { it.exists() }?.inputStream() }

    /** Deletes a photo this object saved; any other path or URI is left alone. */
    fun deleteSavedPhoto(context: Context, uriString: String?) {
        val path = uriString?.trim()?.removePrefix("file://")?.takeIf { it.isNotBlank() } ?: return
        val root = photoDir(context).canonicalFile
        val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return
        if (file.parentFile == root) file.delete()
    }

    private fun compressAndSave(context: Context, open: () -> InputStream?): String? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        (open() ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_DIMENSION_PX) sampleSize *= 2
        val decoded = open()?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return null
        val rotation = open()?.use { ExifInterface(it).rotationDegrees() } ?: 0

        val scale = minOf(1f, MAX_DIMENSION_PX.toFloat() / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        val bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)

        val target = File(photoDir(context), "photo_${System.currentTimeMillis()}_${UUID.randomUUID()}.webp")
        val saved = target.outputStream().use { bitmap.compress(webpFormat(), QUALITY, it) }
        if (bitmap !== decoded) bitmap.recycle()
        decoded.recycle()
        if (saved && target.length() > 0L) {
            target.absolutePath
        } else {
            target.delete()
            null
        }
    }.getOrNull()

    private fun photoDir(context: Context): File =
        File(context.applicationContext.filesDir, PHOTO_DIR).apply { mkdirs() }

    @Suppress("DEPRECATION")
    private fun webpFormat(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP

    private fun ExifInterface.rotationDegrees(): Int =
        when (getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
}
