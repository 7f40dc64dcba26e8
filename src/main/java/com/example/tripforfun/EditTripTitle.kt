/*
 * Saves a new title on the stored trip and asks for a public resync, skipping missing trips and
 * unchanged titles.
 */
package com.example.tripforfun

internal suspend fun TripEditorViewModel.editTripTitle(persistedTitle: String) {
    val dbTrip = db.tripDao().getTripById(tripId) ?: return
    if (dbTrip.title == persistedTitle) return

    val updatedTrip = dbTrip.copy(title = persistedTitle)
    db.tripDao().updateTrip(updatedTrip)
    enqueuePublicResyncIfNeeded(dbTrip)
}
