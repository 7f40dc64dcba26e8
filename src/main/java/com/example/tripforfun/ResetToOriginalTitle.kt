/*
 * Saves a restored title to the stored trip and queues a public resync; a missing trip or
 * unchanged title exits early.
 */
package com.example.tripforfun

suspend fun TripEditorViewModel.resetToOriginalTitle(
        restoredTitle: String
    ) {
        val trip = db.tripDao().getTripById(tripId) ?: return
        if (trip.title == restoredTitle) return
        db.tripDao().updateTrip(trip.copy(title = restoredTitle))
        enqueuePublicResyncIfNeeded(trip)
    }
