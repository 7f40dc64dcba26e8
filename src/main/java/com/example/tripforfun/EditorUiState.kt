/*
 * Holds one immutable snapshot of the trip editor screen's state as a FlowMVI MVIState. Each
 * change is published as a new instance made with the data class copy function, and structural
 * equality lets two snapshots with equal fields compare as the same.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

/**
 * Defaults describe a fresh screen. Loading is on, the trim fractions span the whole 0 to 1 range,
 * and both stitch fractions sit at 0.5. Every list and set starts empty, every nullable field
 * starts null, and the saving, snapping and unsaved-change flags start false.
 */
data class EditorUiState(
    val isLoading: Boolean = true,
    val rawTripTitle: String? = null,
    val rawTrackPoints: List<GeoPoint> = emptyList(),
    val rawPois: List<PoiPoint> = emptyList(),
    val rawCoverPhotoUri: String? = null,
    val workingTrip: TripInfo? = null,
    val trimStartFraction: Float = 0f,
    val trimEndFraction: Float = 1f,
    val stitchStartFraction: Float = 0.5f,
    val stitchEndFraction: Float = 0.5f,
    val stitchStartPoiIndex: Int = 0,
    val stitchEndPoiIndex: Int = 0,
    val displayMode: DisplayMode = DisplayMode.FULL_TRACK,
    val tripType: TripType = TripType.BY_CAR,
    val editedPois: List<PoiPoint> = emptyList(),
    val autoTrimSuggestion: AutoTrimSuggestion? = null,
    val activePathBefore: List<GeoPoint> = emptyList(),
    val activePathAfter: List<GeoPoint> = emptyList(),
    val greyPathBefore: List<GeoPoint> = emptyList(),
    val greyPathAfter: List<GeoPoint> = emptyList(),
    val stitchedPath: List<GeoPoint> = emptyList(),
    val previewTrip: TripStatistics? = null,
    val lowZoomMapTrackPoints: List<GeoPoint> = emptyList(),
    val calculatedStats: TripStatistics? = null,
    val isSnappingToRoad: Boolean = false,
    val isSaving: Boolean = false,
    val showMapPoiDialog: Boolean = false,
    val pendingMapPoiLocation: EditorPoiLocation? = null,
    val mapPoiDraft: PoiEditorDraft = PoiEditorDraft(type = "Pramoga"),
    val mapPoiCameraTarget: MediaCaptureRequest? = null,
    val editorPhotoCameraTarget: MediaCaptureRequest? = null,
    val editorPhotoTargetIndex: Int = -2,
    val mapPoiPhotoBusy: Boolean = false,
    val persistedPhotoUris: Set<String> = emptySet(),
    val hasUnsavedChanges: Boolean = false,
) : MVIState
