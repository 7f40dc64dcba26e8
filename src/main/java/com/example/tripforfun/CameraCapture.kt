/*
 * Sets up a place for an external camera app to write a photo, then turns whatever the camera
 * produced into a compressed file path. createCameraCaptureTarget makes either a MediaStore
 * gallery row or a cache file exposed through a FileProvider URI, and grantCameraWriteAccess hands
 * that URI to the camera intent. After the camera returns, compressCameraCaptureOutput runs on the
 * IO dispatcher: it optionally touches the MediaStore row, polls until the URI or a file has
 * bytes, retries ImageCompressor, and finally searches the gallery by display name or recent
 * timestamps. The fallback savers write the returned URI or thumbnail into the same cache "camera"
 * folder, and the delete helpers ignore every failure.
 */
package com.example.tripforfun

import android.Manifest
import android.content.ClipData
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Call this after the intent's action and output URI are set, because queryIntentActivities
 * resolves the intent as it stands. Besides adding the grant flags, it grants the URI explicitly
 * to each package whose activity matches with MATCH_DEFAULT_ONLY.
 */
internal fun Intent.grantCameraWriteAccess(
    context: Context,
    uri: Uri
) {
    val flags = Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_READ_URI_PERMISSION
    addFlags(flags)
    // The grant flags added above also cover URIs placed in clipData, so the camera receives
    // access through the intent itself.
    clipData = ClipData.newUri(
        context.contentResolver,
        "TripForFun camera photo",
        uri
    )

    val packageManager = context.packageManager
    val resolveInfos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.queryIntentActivities(
            this,
            PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
        )
    } else {
        @Suppress("DEPRECATION")
        packageManager.queryIntentActivities(this, PackageManager.MATCH_DEFAULT_ONLY)
    }
    resolveInfos.forEach { resolveInfo ->
        context.grantUriPermission(
            resolveInfo.activityInfo.packageName,
            uri,
            flags
        )
    }
}

/**
 * Returns null when there are no extras, no "data" key, or the value is not a Bitmap. Before API
 * 33 the untyped getParcelable plus a safe cast gives the same result.
 */
internal fun Intent.cameraThumbnail(): Bitmap? {
    val extras = extras ?: return null
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        extras.getParcelable("data", Bitmap::class.java)
    } else {
        @Suppress("DEPRECATION")
        extras.getParcelable<Parcelable>("data") as? Bitmap
    }
}

fun requiredCameraCapturePermissions(): Array<String> = arrayOf(Manifest.permission.CAMERA)

/**
 * Only the CAMERA permission is checked, matching the array returned above.
 */
fun hasCameraCapturePermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

fun shouldRequestCameraCapturePermissions(context: Context): Boolean =
    !hasCameraCapturePermission(context)

/**
 * The gallery name is prefix plus the current millis, so prefix "trip_" at 12345 gives
 * "trip_12345.jpg". The MediaStore path is used only on API 29+ with saveToGallery, because
 * RELATIVE_PATH exists only from then on. If insert returns null, it falls through to the cache
 * file.
 */
fun createCameraCaptureTarget(
    context: Context,
    prefix: String,
    saveToGallery: Boolean = true
): CameraCaptureTarget {
    val createdAtMillis = System.currentTimeMillis()
    val displayName = "$prefix$createdAtMillis.jpg"
    if (saveToGallery && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.DATE_TAKEN, createdAtMillis)
            put(
                MediaStore.Images.Media.RELATIVE_PATH,
                "${Environment.DIRECTORY_PICTURES}/TripForFun"
            )
        }
        context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            values
        )?.let { mediaUri ->
            return CameraCaptureTarget(
                uri = mediaUri,
                isMediaStore = true,
                displayName = displayName,
                createdAtMillis = createdAtMillis
            )
        }
    }

    // createTempFile adds its own random part, so the cache target's displayName differs from the
    // millis-based name. Nothing here catches IOException, so a failure reaches the caller. The
    // authority must match a FileProvider declared as packageName + ".fileprovider".
    val photoDir = File(context.externalCacheDir ?: context.cacheDir, "camera").apply { mkdirs() }
    val photoFile = File.createTempFile(prefix, ".jpg", photoDir)
    val mediaUri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        photoFile
    )
    return CameraCaptureTarget(
        uri = mediaUri,
        file = photoFile,
        displayName = photoFile.name,
        createdAtMillis = createdAtMillis
    )
}

/**
 * A returned URI takes precedence; the thumbnail is used only when no URI came back. The result is
 * null when neither exists or the save fails. Prefix "trip_" yields temp files starting
 * "trip_returned_" or "trip_thumb_".
 */
fun saveCameraResultFallbackToCache(
    context: Context,
    result: CameraCaptureResult,
    prefix: String
): String? = if (result.returnedUri != null) {
    copyCameraUriToCache(context, result.returnedUri, "${prefix}returned_")
} else {
    result.thumbnail?.let { thumbnail ->
        saveCameraThumbnailToCache(context, thumbnail, "${prefix}thumb_")
    }
}

/**
 * Any exception becomes null through runCatching. A path is returned only when compress reported
 * success and the file is non-empty; on failure the empty temp file is left behind.
 */
fun saveCameraThumbnailToCache(
    context: Context,
    bitmap: Bitmap,
    prefix: String
): String? = runCatching {
    val thumbDir = File(context.externalCacheDir ?: context.cacheDir, "camera").apply { mkdirs() }
    val outputFile = File.createTempFile(prefix, ".jpg", thumbDir)
    val saved = outputFile.outputStream().use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)
    }
    if (saved && outputFile.exists() && outputFile.length() > 0L) {
        outputFile.absolutePath
    } else {
        null
    }
}.getOrNull()

/**
 * copyTo returns the byte count, so an empty source yields null. If the stream cannot be opened,
 * the temp file created just above stays on disk empty.
 */
fun copyCameraUriToCache(
    context: Context,
    uri: Uri,
    prefix: String
): String? = runCatching {
    val cacheDir = File(context.externalCacheDir ?: context.cacheDir, "camera").apply { mkdirs() }
    val outputFile = File.createTempFile(prefix, ".jpg", cacheDir)
    val inputStream = context.contentResolver.openInputStream(uri) ?: return@runCatching null
    val copiedBytes = inputStream.use { input ->
        outputFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }
    if (copiedBytes > 0L && outputFile.exists() && outputFile.length() > 0L) {
        outputFile.absolutePath
    } else {
        null
    }
}.getOrNull()

/**
 * The finally block always deletes fallbackPhotoFilePath, whether the result is a path or null, or
 * an exception or cancellation occurs. capturedFilePath is never deleted here.
 */
suspend fun compressCameraCaptureOutput(
    context: Context,
    capturedUri: Uri,
    capturedFilePath: String?,
    fallbackPhotoFilePath: String?,
    shouldFinalize: Boolean,
    expectedDisplayName: String? = null,
    captureStartedAtMillis: Long? = null
): String? = withContext(Dispatchers.IO) {
    try {
        val capturedFile = capturedFilePath?.let(::File)
        val fallbackFile = fallbackPhotoFilePath?.let(::File)
        // This only refreshes DATE_MODIFIED on the URI, and only on API 29+.
        if (shouldFinalize) {
            finalizeCameraCaptureUri(context, capturedUri)
        }

        val hasCapturedContent = waitForCameraCaptureContent(
            context = context,
            captureUri = capturedUri,
            capturedFile = capturedFile,
            fallbackFile = fallbackFile
        )

        // If content never appeared, compressing the capture is skipped and the code goes straight
        // to the gallery search.
        if (hasCapturedContent) {
            val compressed =
                retryCompressCameraSource(context, capturedFile, fallbackFile, capturedUri)
            if (compressed != null) return@withContext compressed
        }

        // Reached when content never appeared or when all five compression attempts returned null.
        val galleryUri = findCameraCaptureInGallery(
            context = context,
            expectedDisplayName = expectedDisplayName,
            captureStartedAtMillis = captureStartedAtMillis
        )
        if (galleryUri != null) {
            retryCompressCameraUri(context, galleryUri)
        } else {
            null
        }
    } finally {
        deleteCameraCaptureFile(fallbackPhotoFilePath)
    }
}

/**
 * Eight checks, with delays of 180, 270 and so on up to 810 ms. The delay also follows the last
 * check, so a failing wait lasts about 3960 ms.
 */
private suspend fun waitForCameraCaptureContent(
    context: Context,
    captureUri: Uri,
    capturedFile: File?,
    fallbackFile: File?
): Boolean {
    repeat(8) { index ->
        if (
            cameraCaptureHasContent(context, captureUri, capturedFile) ||
            (fallbackFile?.exists() == true && fallbackFile.length() > 0L)
        ) {
            return true
        }
        delay(180L + index * 90L)
    }
    return false
}

private suspend fun retryCompressCameraSource(
    context: Context,
    capturedFile: File?,
    fallbackFile: File?,
    capturedUri: Uri
): String? {
    // Precedence is rechecked each round (captured file, then fallback file, then URI), so a file
    // that fills in later is picked up. Delays run 220, 340, 460, 580 and 700 ms, about 2300 ms in
    // all, including after the final try.
    repeat(5) { index ->
        val compressed = when {
            capturedFile?.exists() == true && capturedFile.length() > 0L ->
                ImageCompressor.compressAndSave(context, capturedFile)
            fallbackFile?.exists() == true && fallbackFile.length() > 0L ->
                ImageCompressor.compressAndSave(context, fallbackFile)
            else -> ImageCompressor.compressAndSave(context, capturedUri)
        }
        if (compressed != null) return compressed
        delay(220L + index * 120L)
    }
    return null
}

private suspend fun retryCompressCameraUri(
    context: Context,
    sourceUri: Uri
): String? {
    // Same five-attempt schedule as above, but it only ever reads the URI.
    repeat(5) { index ->
        val compressed = ImageCompressor.compressAndSave(context, sourceUri)
        if (compressed != null) return compressed
        delay(220L + index * 120L)
    }
    return null
}

private suspend fun findCameraCaptureInGallery(
    context: Context,
    expectedDisplayName: String?,
    captureStartedAtMillis: Long?
): Uri? {
    // Each round tries the exact display name first, then the timestamp search. Delays grow from
    // 250 to 1300 ms in steps of 150, about 6200 ms over eight rounds.
    repeat(8) { index ->
        val mediaUri = (if (!expectedDisplayName.isNullOrBlank()) {
            queryImageByDisplayName(context, expectedDisplayName)
        } else {
            // A null or blank name skips straight to the timestamp search. If both sources are
            // null, every round simply waits.
            null
        }) ?: captureStartedAtMillis?.let { startedAt ->
            queryNewestImageSince(context, startedAt)
        }
        if (mediaUri != null) return mediaUri
        delay(250L + index * 150L)
    }
    return null
}

/**
 * The newest DATE_ADDED comes first, and the first match with readable bytes wins.
 */
private fun queryImageByDisplayName(
    context: Context,
    displayName: String
): Uri? = queryReadableImage(
    context = context,
    projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME),
    selection = "${MediaStore.Images.Media.DISPLAY_NAME} = ?",
    selectionArgs = arrayOf(displayName),
    sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
)

private fun queryNewestImageSince(
    context: Context,
    captureStartedAtMillis: Long
): Uri? {
    // The window starts ten seconds before the capture and is clamped at zero. A start of 25_500
    // ms gives 15_500 ms and, after integer division, 15 s.
    val lowerBoundMillis = (captureStartedAtMillis - 10_000L).coerceAtLeast(0L)
    val lowerBoundSeconds = lowerBoundMillis / 1_000L
    // DATE_TAKEN is stored in milliseconds, DATE_ADDED and DATE_MODIFIED in seconds.
    return queryReadableImage(
        context = context,
        projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED
        ),
        selection = "(${MediaStore.Images.Media.DATE_TAKEN} >= ? OR " +
            "${MediaStore.Images.Media.DATE_ADDED} >= ? OR " +
            "${MediaStore.Images.Media.DATE_MODIFIED} >= ?)",
        selectionArgs = arrayOf(
            lowerBoundMillis.toString(),
            lowerBoundSeconds.toString(),
            lowerBoundSeconds.toString()
        ),
        sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC, ${MediaStore.Images.Media.DATE_TAKEN} DESC"
    )
}

/**
 * runCatching also covers a failed query or a missing _ID column.
 */
private fun queryReadableImage(
    context: Context,
    projection: Array<String>,
    selection: String,
    selectionArgs: Array<String>,
    sortOrder: String
): Uri? = runCatching {
    context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        projection,
        selection,
        selectionArgs,
        sortOrder
    )?.use { cursor ->
        val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
        // Rows are walked in sort order, and the first whose stream yields at least one byte is
        // returned. Null results from a null cursor, no rows, or no readable row.
        while (cursor.moveToNext()) {
            val mediaUri = ContentUris.withAppendedId(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                cursor.getLong(idColumn)
            )
            if (cameraCaptureHasContent(context, mediaUri)) return@use mediaUri
        }
        null
    }
}.getOrNull()

/**
 * A non-empty file returns true without touching the URI. Otherwise one byte is read; a null
 * stream or any exception counts as empty.
 */
fun cameraCaptureHasContent(
    context: Context,
    uri: Uri,
    file: File? = null
): Boolean {
    if (file?.exists() == true && file.length() > 0L) return true
    return try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            input.read() != -1
        } ?: false
    } catch (e: Exception) {
        false
    }
}

fun finalizeCameraCaptureUri(
    context: Context,
    uri: Uri?
) {
    // Skipped for a null URI and below API 29; update failures are ignored.
    if (uri == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
    runCatching {
        val values = ContentValues().apply {
            // Seconds rather than millis, matching the unit DATE_MODIFIED uses.
            put(
                MediaStore.Images.Media.DATE_MODIFIED,
                System.currentTimeMillis() / 1000L
            )
        }
        context.contentResolver.update(uri, values, null, null)
    }
}

/**
 * Null or blank paths are ignored, and both the delete result and any exception are discarded.
 */
fun deleteCameraCaptureFile(filePath: String?) {
    if (filePath.isNullOrBlank()) return
    runCatching {
        val file = File(filePath)
        if (file.exists()) file.delete()
    }
}

/**
 * Errors from the resolver, such as an unsupported URI, are swallowed.
 */
fun deleteCameraCaptureUri(context: Context, uri: Uri?) {
    if (uri == null) return
    runCatching {
        context.contentResolver.delete(uri, null, null)
    }
}

/**
 * Either argument may be null; the URI is removed first, then the file.
 */
fun deleteCameraCaptureTarget(
    context: Context,
    uri: Uri?,
    filePath: String?
) {
    deleteCameraCaptureUri(context, uri)
    deleteCameraCaptureFile(filePath)
}
