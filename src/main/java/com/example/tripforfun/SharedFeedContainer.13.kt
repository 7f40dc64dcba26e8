package com.example.tripforfun

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class SharedFeedContainer(
    private val tripDataSource: RemoteTripDataSource,
    private val poiDataSource: RemotePoiDataSource,
    private val reviewDataSource: RemoteReviewDataSource,
    private val userDataSource: RemoteUserDataSource,
    private val currentAccountIdProvider: () -> String,
    private val diagnosticsRecorder: BackendDiagnosticsRecorder = BackendDiagnosticsRecorder.Noop,
    private val serverTripDataSource: ServerTripRemoteDataSource? = null,
    private val requestIdProvider: () -> String = { UUID.randomUUID().toString() },
) : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {

    private var allTrips: List<RemoteTripSummary> = emptyList()

    private val tripGalleryCache = mutableMapOf<String, List<RemotePoi>>()

    private val loadingTripGalleryPreviews = mutableSetOf<String>()

    // Grows a trip's preview to at least minPhotoCount photos (kept within 4..32). The trip's public
    // details are fetched once, filtered to photos with an image and cached for later calls.
    private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.loadTripGalleryPreview(
        tripId: String,
        minPhotoCount: Int,
    ) {
        // The trimmed ID is the key for the trip lookup, the cache and the in-flight set.
        val cleanTripId = tripId.trim()
        if (cleanTripId.isBlank()) return

        val summary = allTrips.firstOrNull { it.id == cleanTripId } ?: return
        val requestedPhotoCount = minPhotoCount.coerceIn(4, 32)
        val existingPhotoCount = summary.previewPois.count { !it.imageUrl.isNullOrBlank() }
        if (existingPhotoCount >= requestedPhotoCount) return

        val cachedPhotos = tripGalleryCache[cleanTripId]
        if (cachedPhotos != null) {
            // The cache cannot grow a preview that already shows at least as many photos as it
            // holds.
            if (existingPhotoCount >= cachedPhotos.size) return
            // The count is capped by what is available, e.g. 12 requested with 7 cached photos
            // shows 7.
            updateTripGalleryPreview(
                cleanTripId,
                cachedPhotos,
                requestedPhotoCount.coerceAtMost(cachedPhotos.size),
            )
            return
        }

        // The set marks a fetch in flight, so a second call for the same trip returns here instead
        // of starting a duplicate request.
        if (!loadingTripGalleryPreviews.add(cleanTripId)) return

        val loadResult = withContext(Dispatchers.IO) {
            runCatching {
                // A missing server source counts as a load failure and is reported like any other
                // error.
                val dataSource = serverTripDataSource
                    ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
                val requestId = requestIdProvider()
                when (val result = dataSource.getPublicTripDetail(cleanTripId, requestId)) {
                    is TripForFunApiResult.Success -> result.data.pois
                        .sortedBy(RemotePoi::imageUrl)
                        .filter { !it.imageUrl.isNullOrBlank() }
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
                }
            }
        }
        // Cleared on failure as well as success, so a failed load can be retried by a later call.
        loadingTripGalleryPreviews.remove(cleanTripId)

        if (loadResult.isFailure) {
            reportFeedFailure(
                FeedDiagnosticsSurface.TripDetail,
                loadResult.exceptionOrNull(),
                mapOf(
                    "tripId" to cleanTripId,
                    "operation" to "load_trip_gallery_preview",
                ),
            )
            return
        }

        val photos = normalizeFeedGalleryPhotos(loadResult.getOrThrow())
        if (photos.isEmpty()) return

        // Only a non-empty result is cached, so a trip that came back with no photos is fetched
        // again next time.
        tripGalleryCache[cleanTripId] = photos
        updateTripGalleryPreview(
            cleanTripId,
            photos,
            requestedPhotoCount.coerceAtMost(photos.size),
        )
    }
}
