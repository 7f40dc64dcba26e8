package com.example.tripforfun

// Writes the title to the stored trip only when it differs, then requests a public resync.
suspend fun TripEditorViewModel.persistTripTitle(persistedTitle: String) {
    // No stored trip means no write and no resync.
    val dbTrip = db.tripDao().getTripById(tripId) ?: return
    if (dbTrip.title != persistedTitle) {
        db.tripDao().updateTrip(dbTrip.copy(title = persistedTitle))
        // Gets the row read before the title update.
        enqueuePublicResyncIfNeeded(dbTrip)
    }
}
