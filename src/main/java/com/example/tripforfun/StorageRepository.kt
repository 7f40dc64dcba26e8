package com.example.tripforfun

import io.github.jan.supabase.storage.BucketApi
import io.github.jan.supabase.storage.UploadData
import io.github.jan.supabase.storage.UploadOptionBuilder
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import io.ktor.utils.io.ByteReadChannel
import kotlinx.coroutines.CancellationException

/**
 * Photo uploads to the "trip-media" bucket of Supabase Storage (SupabaseConfig.client). An upload
 * replaces what is stored at the same path, and its result is the object's public URL, or null
 * when the upload failed.
 */
class StorageRepository {
    suspend fun uploadPhoto(path: String, inputStream: ByteReadChannel, sizeOverride: Long): String? =
        upload(path) { bucket, options -> bucket.upload(path, UploadData(inputStream, sizeOverride), options) }

    suspend fun uploadPhoto(path: String, bytes: ByteArray): String? =
        upload(path) { bucket, options -> bucket.upload(path, bytes, options) }

    private suspend fun upload(
        path: String,
        send: suspend (BucketApi, UploadOptionBuilder.() -> Unit) -> Unit
    ): String? = try {
        val bucket = SupabaseConfig.client.storage.from(BUCKET)
        send(bucket) {
            upsert = true
            contentType = photoContentType(path)
        }
        bucket.publicUrl(path)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    // The app saves its photos as .webp; anything else it uploads is a JPEG.
    private fun photoContentType(path: String): ContentType =
        if (path.endsWith(".webp", ignoreCase = true)) ContentType("image", "webp") else ContentType.Image.JPEG

    private companion object {
        const val BUCKET = "trip-media"
    }
}
