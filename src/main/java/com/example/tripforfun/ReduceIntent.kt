/*
 * Routes each My Trips intent to its matching handler on the pipeline context, then returns the
 * intent or null depending on consume.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

internal suspend fun MyTripsContainer.reduceIntent(
  context: PipelineContext<MyTripsUiState, MyTripsIntent, MyTripsAction>,
  intent: MVIIntent,
  consume: Boolean,
): MVIIntent? {
  // The cast throws ClassCastException if an intent of any other type reaches this reducer.
  when (val tripsIntent = intent as MyTripsIntent) {
    // Reload and SyncNow are compared by equality without is, since no fields are read from them.
    MyTripsIntent.Reload -> context.loadTrips()
    MyTripsIntent.SyncNow -> context.syncNow()
    is MyTripsIntent.SelectTab -> context.selectTab(tripsIntent.tab)
    is MyTripsIntent.AutoNameChanged -> context.updateAutoName(tripsIntent.enabled)
    is MyTripsIntent.StopTrip -> context.stopTrip(tripsIntent.tripId)
    is MyTripsIntent.ExportRaw -> context.exportTrip(tripsIntent.tripId, edited = false)
    is MyTripsIntent.ExportEdited -> context.exportTrip(tripsIntent.tripId, edited = true)
    is MyTripsIntent.SaveToBuilder -> context.saveToBuilder(tripsIntent.tripId)
    is MyTripsIntent.TogglePlaceFavorite -> context.togglePlaceFavorite(tripsIntent.placeId)
    is MyTripsIntent.SavePlaceToBuilder -> context.savePlaceToBuilder(tripsIntent.placeId)
    is MyTripsIntent.PublishPlace -> context.publishPlace(tripsIntent.placeId)
  }
  // A consumed intent is not passed on to the rest of the pipeline.
  return intent.takeUnless { consume }
}
