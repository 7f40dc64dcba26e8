/*
 * Keeps the user's saved places in the local database and, when a sync queue is supplied, queues
 * every successful local change for syncing. Saving, favoriting and deleting write through the DAO
 * first and then queue the resulting upsert or delete. Publishing reads the stored place and
 * requires a loaded, signed-in session. It then uploads a local photo if there is one, sends the
 * publish request, and writes the server id back as a "place:" published id. Clock and id
 * providers are injected, so timestamps and ids can be fixed for predictable results.
 */
package com.example.tripforfun

import android.content.Context
import android.net.Uri
import io.ktor.util.cio.readChannel
import io.ktor.utils.io.jvm.javaio.toByteReadChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class MyPlacesRepository(
    private val db: AppDatabase,
    context: Context? = null,
    private val storageRepository: StorageRepository = StorageRepository(),
    private val authRepository: AuthRepository = AuthRepository(),
    private val serverPlacesDataSource: ServerPlacesRemoteDataSource? =
        createTripForFunServerPlacesDataSource(authRepository),
    private val userDataSyncLocalRepository: UserDataSyncLocalRepository? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val idProvider: () -> String = { UUID.randomUUID().toString() },
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() }
) {
    // Only the application context is kept. When it is null, photo reading returns null and
    // publishing goes ahead with no image.
    private val appContext = context?.applicationContext

    // Wires the shared database and a real sync queue. The primary constructor's default leaves
    // the queue null, which means no changes are queued.
    constructor(context: Context) : this(
        AppDatabase.getInstance(context.applicationContext),
        context.applicationContext,
        userDataSyncLocalRepository = UserDataSyncLocalRepository(context.applicationContext)
    )

    suspend fun getAll(): List<MyPlaceEntity> = db.myPlaceDao().getAll()

    suspend fun saveDraftPlace(
        draft: PoiEditorDraft,
        location: PendingPoiLocation,
        sourceTripId: String?,
        sourcePoiId: String? = null,
        createdAt: Long = nowProvider()
    ): MyPlaceEntity {
        // Standalone places get a random suffix. Trip places are keyed by trip and time: trip "t1"
        // at createdAt 1700 gives "trip-poi-t1-1700", so a second save with the same pair
        // overwrites the first through upsert.
        val placeId = if (sourceTripId == null) {
            "standalone-place-${idProvider()}"
        } else {
            "trip-poi-$sourceTripId-$createdAt"
        }
        val entity = MyPlaceEntity(
            placeId = placeId,
            title = draft.title.trim().takeIf { it.isNotBlank() },
            note = draft.note,
            type = draft.type,
            lat = location.lat,
            lon = location.lon,
            altitudeMeters = location.altitudeMeters,
            photoUri = draft.photoUri,
            sourceTripId = sourceTripId,
            sourcePoiId = sourcePoiId,
            createdAt = createdAt,
            updatedAt = createdAt
        )
        // The row is written before queueing, so the queue receives exactly what was persisted.
        db.myPlaceDao().upsert(entity)
        userDataSyncLocalRepository?.queueMyPlaceUpsert(entity, "save_draft_place")
        return entity
    }

    suspend fun setFavorite(placeId: String, favorite: Boolean) {
        db.myPlaceDao().setFavorite(placeId, favorite, nowProvider())
        // Re-reading picks up the new favorite flag and timestamp. If the place no longer exists,
        // nothing is queued.
        val refreshed = db.myPlaceDao().getById(placeId) ?: return
        userDataSyncLocalRepository?.queueMyPlaceUpsert(refreshed, "set_favorite")
    }

    @Throws(TripForFunApiException::class, TripForFunProblemException::class)
    suspend fun publishPlace(placeId: String): MyPlaceEntity {
        val place = db.myPlaceDao().getById(placeId) ?: throw tripForFunProblemException(
            "MY_PLACE_NOT_FOUND",
            "my_places",
            "My place was not found.",
            "The selected local place could not be found before publishing.",
            false,
            details = mapOf("placeId" to placeId)
        )
        // Waits for the session to load so the user check below sees the settled sign-in state.
        authRepository.awaitSessionLoaded()
        val userId = authRepository.getCurrentUserId() ?: throw tripForFunProblemException(
            "MY_PLACE_AUTH_REQUIRED",
            "my_places",
            "Authentication is required.",
            "The user must be signed in before publishing a place.",
            false,
            details = mapOf("placeId" to placeId)
        )
        // With no server data source configured, publishing fails as a missing base URL.
        val dataSource = serverPlacesDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        // An upload that yields nothing still publishes, just with an empty image list.
        val photoUrls = uploadPlacePhotoIfNeeded(place, userId)
        val request = place.toServerPublishPlaceRequest(imageUrls = photoUrls)
        val response = when (val result = dataSource.publishPlace(request, requestIdProvider())) {
            is TripForFunApiResult.Success -> result.data
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
        // A blank server id such as " " falls back to the local placeId, giving "place:<local
        // id>".
        val publishedPlaceId = response.placeId.trim().takeIf { it.isNotBlank() } ?: place.placeId
        val updatedAt = nowProvider()
        db.myPlaceDao().setPublishedTripId(
            placeId = place.placeId,
            publishedTripId = "place:$publishedPlaceId",
            updatedAt = updatedAt
        )
        // Falls back to an in-memory copy if the row disappeared between the update and this read.
        val publishedPlace = db.myPlaceDao().getById(place.placeId)
            ?: place.copy(publishedTripId = "place:$publishedPlaceId", updatedAt = updatedAt)
        userDataSyncLocalRepository?.queueMyPlaceUpsert(publishedPlace, "publish_place")
        return publishedPlace
    }

    // Returns false without queueing anything when the place is absent.
    suspend fun deletePlace(placeId: String): Boolean {
        val deleted = db.myPlaceDao().getById(placeId)
        if (deleted == null) return false
        db.myPlaceDao().deleteById(placeId)
        userDataSyncLocalRepository?.queueMyPlaceDelete(placeId, nowProvider())
        return true
    }

    private suspend fun uploadPlacePhotoIfNeeded(place: MyPlaceEntity, userId: String): List<String> {
        val photoUri = place.photoUri?.trim()?.takeIf { photo -> photo.isNotBlank() } ?: return emptyList()
        // Remote URLs are sent as they are, without re-uploading.
        if (photoUri.startsWith("http://") || photoUri.startsWith("https://")) return listOf(photoUri)
        val upload = readPhotoUploadData(photoUri) ?: return emptyList()
        // Characters outside the allowed set become underscores, so "trip-poi-t 1" becomes
        // "trip-poi-t_1" in the storage path.
        val storageSafePlaceId = place.placeId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val path = "$userId/places/$storageSafePlaceId/cover.webp"
        val url = storageRepository.uploadPhoto(path, upload.stream, upload.size)
        // A null or blank returned URL yields an empty list.
        return listOfNotNull(url?.takeIf { uploadedUrl -> uploadedUrl.isNotBlank() })
    }

    // Any non-cancellation failure returns null, so a photo problem never blocks publishing.
    private suspend fun readPhotoUploadData(photoUri: String): PlacePhotoUploadData? = withContext(Dispatchers.IO) {
        val context = appContext ?: return@withContext null
        try {
            when {
                photoUri.startsWith("content://") || photoUri.startsWith("file://") -> {
                    val uri = Uri.parse(photoUri)
                    val length = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                        descriptor.length
                    } ?: return@withContext null
                    // A zero length, or an unknown length reported as -1, gives no upload data.
                    if (length <= 0L) return@withContext null
                    val stream = context.contentResolver.openInputStream(uri) ?: return@withContext null
                    PlacePhotoUploadData(
                        stream = stream.toByteReadChannel(Dispatchers.IO),
                        size = length
                    )
                }
                // Anything that is not a URI is treated as a local file path.
                else -> {
                    val file = File(photoUri)
                    if (!file.exists() || file.length() <= 0L) return@withContext null
                    PlacePhotoUploadData(stream = file.readChannel(), size = file.length())
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Rethrows if the coroutine was cancelled while the failure was being handled;
            // otherwise the exception is swallowed as null.
            currentCoroutineContext().ensureActive()
            null
        }
    }
}
