package com.example.tripforfun

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer(
    private val serverTripDataSource: ServerTripRemoteDataSource?
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() }
    /**
     * Keyed by the trimmed trip id and never evicted. Only successful loads are stored, so a
     * failed load is retried on the next open.
     */
    private val tripGalleryCache = LinkedHashMap<String, List<RemotePoi>>()

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openGallery(
        title: String,
        photos: List<RemotePoi>,
        initialIndex: Int
    ) {
        val galleryPhotos = photos.normalizeFeedGalleryPhotos()
        val safeInitialIndex = initialIndex.safeFeedGalleryInitialIndex(galleryPhotos.size)
        if (safeInitialIndex == null) {
            action(SharedFeedAction.ShowToast(FeedMessage.GalleryMissing))
            return
        }
        updateState {
            openGalleryStateUpdate(title, galleryPhotos, safeInitialIndex)()
        }
    }

    suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.openTripGallery(
        tripId: String,
        title: String,
        initialIndex: Int
    ) {
        val cleanTripId = tripId.trim()
        // A blank id returns without a toast.
        if (cleanTripId.isBlank()) {
            return
        }
        val cachedPhotos = tripGalleryCache[cleanTripId]
        if (cachedPhotos != null) {
            openGallery(title, cachedPhotos, initialIndex)
            return
        }
        val result = withContext(Dispatchers.IO) {
            runCatching {
                // A missing data source is thrown inside runCatching, so it is reported and
                // toasted like an API failure.
                val dataSource = serverTripDataSource
                    ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
                when (
                    val apiResult = dataSource.getPublicTripDetail(
                        tripId = cleanTripId,
                        requestId = requestIdProvider()
                    )
                ) {
                    is TripForFunApiResult.Success -> apiResult.data.pois
                        .sortedBy { it.order }
                        .filter { !it.imageUrl.isNullOrBlank() }
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(apiResult.error)
                }
            }
        }
        result.onFailure { throwable ->
            reportFeedFailure(
                surface = FeedDiagnosticsSurface.TripDetail,
                throwable = throwable,
                context = mapOf("tripId" to cleanTripId, "operation" to "open_trip_gallery")
            )
            action(SharedFeedAction.ShowToast(FeedMessage.GalleryOpenFailed))
        }
        result.onSuccess { photos ->
            tripGalleryCache[cleanTripId] = photos
            openGallery(title, photos, initialIndex)
        }
    }

}
