package com.example.tripforfun

import android.net.Uri
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readPhotoUploadData(
    path: String,
    repository: TripSyncRepository
): PhotoUploadData? {
    return try {
        if (path.startsWith("content://") || path.startsWith("file://")) {
            val uri = Uri.parse(path)
            // The descriptor is opened only to read the length and is closed by use before the
            // stream opens. A missing descriptor, or an unknown length reported as -1, returns
            // null.
            val length = repository.appContext.contentResolver.openAssetFileDescriptor(uri, "r")
                ?.use { it.length }
                ?: return null
            if (length <= 0L) return null
            val stream = repository.appContext.contentResolver.openInputStream(uri) ?: return null
            PhotoUploadData(
                stream = stream.toByteReadChannel(Dispatchers.IO),
                size = length
            )
        } else {
            val file = File(path)
            if (file.exists() && file.length() > 0L) {
                PhotoUploadData(
                    stream = file.readChannel(),
                    size = file.length()
                )
            } else {
                null
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Cancellation is rethrown. For other errors, ensureActive throws if the coroutine was
        // cancelled meanwhile; otherwise the error becomes null.
        currentCoroutineContext().ensureActive()
        null
    }
}
