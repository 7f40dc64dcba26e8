package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

/**
 * Handles every intent here, then passes it on unless consume is set.
 */
private suspend fun MyTripsContainer.reduceIntent(
  context: PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>,
  intent: MVIIntent,
  consume: Boolean,
): MVIIntent? {
  // Any intent that is not a MyTripsIntent makes this cast throw ClassCastException.
  when (val tripsIntent = intent as MyTripsIntent) {
    // Reload and SyncNow carry no data, so they match by equality.
    MyTripsIntent.Reload -> loadTrips(context)
    MyTripsIntent.SyncNow -> syncNow(context)
    is MyTripsIntent.SelectTab -> selectTab(context, tripsIntent.tab)
    is MyTripsIntent.AutoNameChanged -> updateAutoName(context, tripsIntent.enabled)
    is MyTripsIntent.StopTrip -> stopTrip(context, tripsIntent.tripId)
    is MyTripsIntent.ExportRaw -> exportTrip(context, tripsIntent.tripId, edited = false)
    is MyTripsIntent.ExportEdited -> exportTrip(context, tripsIntent.tripId, edited = true)
    is MyTripsIntent.SaveToBuilder -> saveToBuilder(context, tripsIntent.tripId)
    is MyTripsIntent.TogglePlaceFavorite -> togglePlaceFavorite(context, tripsIntent.placeId)
    is MyTripsIntent.SavePlaceToBuilder -> savePlaceToBuilder(context, tripsIntent.placeId)
    is MyTripsIntent.PublishPlace -> publishPlace(context, tripsIntent.placeId)
  }
  // A consumed intent is not passed on to the rest of the pipeline.
  return intent.takeUnless { consume }
}
