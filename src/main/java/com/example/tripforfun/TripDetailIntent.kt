/*
 * Defines the sealed set of FlowMVI intents for trip detail, so a when over them can cover every
 * case.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface TripDetailIntent : MVIIntent {
    data object Reload : TripDetailIntent
    data object SaveToBuilder : TripDetailIntent
    data class FocusPoi(val index: Int) : TripDetailIntent
    /**
     * Unlike FocusPoi, the index here may be null.
     */
    data class SelectPoi(val index: Int?) : TripDetailIntent
    data class OpenPoiPhoto(val photoKey: String) : TripDetailIntent
    data class SetGallerySheetState(val sheetState: GallerySheetState) : TripDetailIntent
}
