package com.example.tripforfun

import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class SharedFeedContainer : Container<SharedFeedUiState, SharedFeedIntent, SharedFeedAction> {
  private var allTrips: List<RemoteTripSummary> = emptyList()

  // Keeps only the first requestedCount photos as the trip's gallery preview, then re-derives the render lists.
  private suspend fun PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>.updateTripGalleryPreview(tripId: String, photos: List<RemotePoi>, requestedCount: Int) {
    // A negative requestedCount makes take throw; zero gives an empty preview.
    val selectedPhotos = photos.take(requestedCount)
    allTrips = allTrips.map { trip ->
      if (trip.id == tripId) {
        // poiCount uses all fetched photos, not just the preview, and never drops below the stored
        // count.
        trip.copy(
          galleryPhotos = selectedPhotos,
          poiCount = maxOf(trip.poiCount, photos.size),
        )
      } else {
        trip
      }
    }

    // With no snapshot, lists derive from a default state.
    val renderLists = deriveRenderLists(snapshot() ?: SharedFeedUiState())
    updateState { UpdateTripGalleryPreviewReducer(renderLists, this@SharedFeedContainer).reduce(this) }
  }

}
