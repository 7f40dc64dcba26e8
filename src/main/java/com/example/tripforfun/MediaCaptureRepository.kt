/*
 * Turns camera captures and gallery picks into saved photo URIs, running imports on the IO
 * dispatcher with only the application context and a photo preference reader as state. A camera
 * flow needs two calls in order: createCameraRequest builds the capture target, and the caller
 * later hands that same request back to importCameraPhoto with the camera result. Every import
 * returns a MediaImportResult whose Failure names the step that failed.
 */
package com.example.tripforfun

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class MediaCaptureRepository(
    context: Context
) {
    private val appContext = context.applicationContext
    private val photoPreferencesRepository = AppPhotoPreferencesRepository(appContext)

    /**
     * The gallery preference is read on each call, so a changed setting applies to the next
     * capture; the target is flattened to strings and primitives that toUri parses back.
     */
    fun createCameraRequest(prefix: String): MediaCaptureRequest {
        val target = createCameraCaptureTarget(
            context = appContext,
            prefix = prefix,
            saveToGallery = photoPreferencesRepository.saveCameraPhotosToGalleryEnabled()
        )
        return MediaCaptureRequest(
            uriString = target.uri.toString(),
            filePath = target.file?.absolutePath,
            displayName = target.displayName,
            startedAtMillis = target.createdAtMillis,
            isMediaStore = target.isMediaStore
        )
    }

    /**
     * A string Uri.parse rejects gives InvalidSource, a null from ImageCompressor.compressAndSave
     * gives SavePhotoFailed, otherwise its URI string becomes Success.
     */
    suspend fun importGalleryPhoto(sourceUriString: String): MediaImportResult = withContext(Dispatchers.IO) {
        val sourceUri = runCatching { Uri.parse(sourceUriString) }.getOrNull()
            ?: return@withContext MediaImportResult.Failure(MediaImportFailure.InvalidSource)
        val savedPhotoUri = ImageCompressor.compressAndSave(appContext, sourceUri)
            ?: return@withContext MediaImportResult.Failure(MediaImportFailure.SavePhotoFailed)
        MediaImportResult.Success(savedPhotoUri)
    }

    suspend fun importCameraPhoto(
        target: MediaCaptureRequest?,
        result: CameraCaptureResult,
        fallbackPrefix: String
    ): MediaImportResult = withContext(Dispatchers.IO) {
        // The camera result is copied to a cache fallback first, so both branches below can use
        // it; the path may be null.
        val fallbackPhotoFilePath = saveCameraResultFallbackToCache(appContext, result, fallbackPrefix)
        val captureUri = target?.toUri()

        // With no usable target the fallback copy is the only source: the cache file is deleted
        // either way, and a missing or empty copy gives CameraNoPhoto.
        if (target == null || captureUri == null) {
            val fallbackImported = importFallbackFile(fallbackPhotoFilePath)
            deleteCameraCaptureFile(fallbackPhotoFilePath)
            return@withContext fallbackImported
                ?: MediaImportResult.Failure(MediaImportFailure.CameraNoPhoto)
        }

        val originalCaptureFile = target.filePath?.let(::File)
        // Content is sampled before compression and rechecked only if this check was negative, so
        // a capture seen with content at either point is never deleted.
        val hadCaptureContentBeforeCompression = cameraCaptureHasContent(
            context = appContext,
            uri = captureUri,
            file = originalCaptureFile
        )
        val compressedPhotoUri = compressCameraCaptureOutput(
            context = appContext,
            capturedUri = captureUri,
            capturedFilePath = target.filePath,
            fallbackPhotoFilePath = fallbackPhotoFilePath,
            shouldFinalize = result.success,
            expectedDisplayName = target.displayName,
            captureStartedAtMillis = target.startedAtMillis
        )

        when {
            compressedPhotoUri != null -> MediaImportResult.Success(compressedPhotoUri)
            else -> {
                val hasCaptureContentAfterCompression = hadCaptureContentBeforeCompression ||
                    cameraCaptureHasContent(
                        context = appContext,
                        uri = captureUri,
                        file = originalCaptureFile
                    )
                // Remove the empty capture target only when the camera reported no photo.
                if (!hasCaptureContentAfterCompression && !result.success) {
                    deleteCameraTarget(target)
                }
                MediaImportResult.Failure(MediaImportFailure.SaveCameraPhotoFailed)
            }
        }
    }

    fun deleteSavedPhoto(photoUri: String?) {
        ImageCompressor.deleteSavedPhoto(appContext, photoUri)
    }

    fun deleteCameraTarget(target: MediaCaptureRequest?) {
        deleteCameraCaptureTarget(
            context = appContext,
            uri = target?.toUri(),
            filePath = target?.filePath
        )
    }

    /**
     * A null path, a missing file or a zero-length file returns null, so an empty cache copy ends
     * as CameraNoPhoto instead of reaching the compressor.
     */
    private fun importFallbackFile(fallbackPhotoFilePath: String?): MediaImportResult.Success? {
        val fallbackFile = fallbackPhotoFilePath?.let(::File) ?: return null
        if (!fallbackFile.exists() || fallbackFile.length() <= 0L) {
            return null
        }
        val photoUri = ImageCompressor.compressAndSave(appContext, fallbackFile) ?: return null
        return MediaImportResult.Success(photoUri)
    }
}
