/*
 * Routes each trip-recording intent from a FlowMVI pipeline to the matching handler on a
 * TripRecordingContainer. Most handlers run with the pipeline context as their receiver. A few
 * take the context as an explicit pipeline argument. The intents that only change state are turned
 * into update objects and passed to updateState. After the handler runs, one flag fixed at
 * construction decides whether the intent is returned for later handlers or swallowed.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

/**
 * The consume flag applies the same way to every intent this instance handles, and the container
 * supplies every handler it calls.
 */
internal class TripRecordingIntentHandler(
    private val consume: Boolean,
    private val container: TripRecordingContainer
) {
    suspend operator fun invoke(
        context: PipelineContext<TripRecordingUiState, TripRecordingIntent, TripRecordingAction>,
        message: MVIIntent
    ): MVIIntent? {
        // The cast throws ClassCastException for any MVIIntent that is not a TripRecordingIntent,
        // so this handler must only see intents of that type.
        val intent = message as TripRecordingIntent

        // The container's handlers extend the pipeline context, so they are called on it inside
        // the container's scope.
        with(container) { when (intent) {
            TripRecordingIntent.RestoreActiveTrip -> context.restoreActiveTrip()
            is TripRecordingIntent.StartTracking -> {
                context.startTracking(intent.tripId, intent.title)
            }

            TripRecordingIntent.StopTracking -> context.stopTracking()
            TripRecordingIntent.PreparePoi -> context.preparePoi()
            is TripRecordingIntent.UpdatePoiDraft -> {
                // Draft edits do not go through a container handler: the intent is wrapped in an
                // update object and applied to state directly.
                context.updateState(PoiDraftUpdate(intent))
            }

            is TripRecordingIntent.ImportPendingPoiPhotoFromSource -> {
                context.importPendingPoiPhotoFromSource(intent.sourcePhotoUri)
            }

            TripRecordingIntent.PreparePendingPoiCameraCapture -> {
                context.preparePendingPoiCameraCapture()
            }

            is TripRecordingIntent.CompletePendingPoiCameraCapture -> {
                context.completePendingPoiCameraCapture(intent.result)
            }

            is TripRecordingIntent.RestorePendingPoiCapture -> {
                context.restorePendingPoiCapture(intent.tripId, intent.location, intent.draft)
            }

            is TripRecordingIntent.ApplyPendingPoiPhoto -> {
                // The restored trip id, location and draft travel with the photo URI, so the
                // handler gets all four values together.
                context.applyPendingPoiPhoto(
                    photoUri = intent.photoUri,
                    restoredTripId = intent.restoredTripId,
                    restoredLocation = intent.restoredLocation,
                    restoredDraft = intent.restoredDraft
                )
            }

            is TripRecordingIntent.SavePendingPoi -> {
                context.savePendingPoi(intent.draft)
            }

            is TripRecordingIntent.SaveExistingPoiPhotoFromSource -> {
                // This handler and the two below take the context as a named pipeline parameter
                // rather than as receiver, so they are called on the container directly.
                container.saveExistingPoiPhotoFromSource(
                    pipeline = context,
                    poiId = intent.poiId,
                    sourcePhotoUri = intent.sourcePhotoUri
                )
            }

            is TripRecordingIntent.OpenExistingPoiPhotoChoice -> {
                // Opening the photo choice, like draft edits, is a direct state update built from
                // the intent.
                context.updateState(OpenExistingPoiPhotoChoiceUpdate(intent))
            }

            TripRecordingIntent.DismissExistingPoiPhotoChoice -> {
                container.dismissExistingPoiPhotoChoice(pipeline = context)
            }

            TripRecordingIntent.PrepareExistingPoiCameraCapture -> {
                container.prepareExistingPoiCameraCapture(pipeline = context)
            }

            is TripRecordingIntent.CompleteExistingPoiCameraCapture -> {
                context.completeExistingPoiCameraCapture(intent.result)
            }

            TripRecordingIntent.ClearPendingPoiDraft -> {
                context.clearPendingPoiDraft()
            }

            // Clearing an error applies the single ClearMessageUpdate object instead of an update
            // built from the intent.
            TripRecordingIntent.ClearError -> context.updateState(ClearMessageUpdate)
        } }

        // A consumed intent is not passed on to the next handler.
        return if (consume) null else intent
    }
}
