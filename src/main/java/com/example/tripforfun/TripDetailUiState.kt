/*
 * Holds the immutable state of the trip detail screen. Its defaults describe the first load:
 * loading is shown, nothing is selected, the gallery is peeking and there is no error.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class TripDetailUiState(
    val isLoading: Boolean = true,
    val isSavingToBuilder: Boolean = false,
    val tripInfo: TripInfo? = null,
    val statistics: TripStatistics? = null,
    val simplifiedPoints: List<GeoPoint> = emptyList(),
    val selectedPoiIndex: Int? = null,
    val poiFocusRequestKey: Int = 0,
    val gallerySheetState: GallerySheetState = GallerySheetState.PEEK,
    val galleryFocusedPhotoKey: String? = null,
    val errorMessage: TripDetailMessage? = null,
) : MVIState
