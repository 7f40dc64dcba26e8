/*
 * Routes each trip-detail intent, together with the pipeline context, to the matching container
 * operation. The consume flag then decides whether the intent stops here or continues to later
 * handlers.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

class TripDetailIntentHandler(
    private val consume: Boolean,
    private val container: TripDetailContainer,
) : suspend (PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>, MVIIntent) -> MVIIntent? {
    override suspend fun invoke(
        context: PipelineContext<TripDetailUiState, TripDetailIntent, TripDetailAction>,
        intent: MVIIntent,
    ): MVIIntent? {
        // The cast throws for any intent that is not a TripDetailIntent, so this handler must only
        // receive trip-detail intents.
        when (val tripIntent = intent as TripDetailIntent) {
            TripDetailIntent.Reload -> container.loadTrip(
                context = context,
            )

            TripDetailIntent.SaveToBuilder -> container.saveToBuilder(context)
            is TripDetailIntent.SelectPoi -> container.selectPoi(context, tripIntent.index)
            is TripDetailIntent.FocusPoi -> container.focusPoi(context, tripIntent.index)
            is TripDetailIntent.OpenPoiPhoto -> container.openPoiPhoto(context, tripIntent.photoKey)
            is TripDetailIntent.SetGallerySheetState -> container.setGallerySheetState(
                context,
                tripIntent.sheetState,
            )
        }
        // Returning the intent unchanged lets it continue down the pipeline even after it has been
        // handled.
        return if (consume) null else intent
    }
}
