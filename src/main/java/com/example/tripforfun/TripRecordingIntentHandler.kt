package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

/**
 * With consume set, every intent stops here; without it, the same intent is returned after
 * handling.
 */
internal class TripRecordingIntentHandler(
    private val consume: Boolean,
    private val container: TripRecordingContainer
) {
    /**
     * Every branch is awaited before returning, so a following handler only sees the intent after
     * its work here has finished.
     */
    suspend operator fun invoke(
        context: PipelineContext<TripRecordingState, TripRecordingIntent, TripRecordingAction>,
        message: MVIIntent
    ): MVIIntent? {
        // Any message that is not a TripRecordingIntent makes this cast throw ClassCastException
        // rather than be passed on.
        val intent = message as TripRecordingIntent

        when (intent) {
            TripRecordingIntent.RestoreActiveTrip -> container.restoreActiveTrip(context)
            is TripRecordingIntent.StartTracking -> {
                container.startTracking(context, intent.tripId, intent.title)
            }

            TripRecordingIntent.StopTracking -> container.stopTracking(context)
            TripRecordingIntent.PreparePoi -> container.preparePoi(context)
            is TripRecordingIntent.UpdatePoiDraft -> {
                // Draft edits, the photo choice and clearing the error change state only, so they
                // go through updateState here instead of the container.
                context.updateState { withUpdatedPoiDraft(intent) }
            }

            is TripRecordingIntent.ImportPendingPoiPhotoFromSource -> {
                container.importPendingPoiPhotoFromSource(context, intent.sourcePhotoUri)
            }

            TripRecordingIntent.PreparePendingPoiCameraCapture -> {
                container.preparePendingPoiCameraCapture(context)
            }

            is TripRecordingIntent.CompletePendingPoiCameraCapture -> {
                container.completePendingPoiCameraCapture(context, intent.result)
            }

            is TripRecordingIntent.RestorePendingPoiCapture -> {
                container.restorePendingPoiCapture(context, intent.tripId, intent.location, intent.draft)
            }

            is TripRecordingIntent.ApplyPendingPoiPhoto -> {
                // The restored values travel with the photo, so it can still be attached if the
                // pending capture was lost from state.
                container.applyPendingPoiPhoto(
                    context = context,
                    photoUri = intent.photoUri,
                    restoredTripId = intent.restoredTripId,
                    restoredLocation = intent.restoredLocation,
                    restoredDraft = intent.restoredDraft
                )
            }

            is TripRecordingIntent.SavePendingPoi -> {
                container.savePendingPoi(context, intent.draft)
            }

            is TripRecordingIntent.SaveExistingPoiPhotoFromSource -> {
                container.saveExistingPoiPhotoFromSource(
                    context = context,
                    poiId = intent.poiId,
                    sourcePhotoUri = intent.sourcePhotoUri
                )
            }

            is TripRecordingIntent.OpenExistingPoiPhotoChoice -> {
                context.updateState { openExistingPoiPhotoChoice(intent) }
            }

            TripRecordingIntent.DismissExistingPoiPhotoChoice -> {
                container.dismissExistingPoiPhotoChoice(context)
            }

            TripRecordingIntent.PrepareExistingPoiCameraCapture -> {
                container.prepareExistingPoiCameraCapture(context)
            }

            is TripRecordingIntent.CompleteExistingPoiCameraCapture -> {
                container.completeExistingPoiCameraCapture(context, intent.result)
            }

            TripRecordingIntent.ClearPendingPoiDraft -> {
                container.clearPendingPoiDraft(context)
            }

            TripRecordingIntent.ClearError -> context.updateState { clearError() }
        }

        // A consumed intent is not passed on to the next handler.
        return if (consume) null else intent
    }
}
