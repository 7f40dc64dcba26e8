/*
 * Turns stored trips into list cards and marks a trip as pending review. loadTripCards filters the
 * trips, then counts each one's POIs and track points; stopTrip stamps a trip with the injected
 * clock and saves it.
 */
package com.example.tripforfun

internal class MyTripsRepository(
    private val dataSource: MyTripsDataSource,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    suspend fun loadTripCards(): List<MyTripCardUi> =
        dataSource.getAllTrips()
            // 從「我的旅程」隱藏 displayMode 為 POI_ONLY 且 tripId 以 place-public- 開頭的公開地點 trip。
            .filterNot { it.displayMode == "POI_ONLY" && it.tripId.startsWith("place-public-") }
            .map { trip ->
                val pois = dataSource.getEffectivePoisForTrip(trip.tripId)
                val trackPoints = dataSource.getEffectiveTrackPointsForTrip(trip.tripId)
                MyTripCardUi(
                    trip = trip,
                    trackPointCount = trackPoints.size,
                    poiCount = pois.size,
                    previewPhotoUri = trip.coverPhotoUri ?: pois.firstOrNull { !it.photoUri.isNullOrBlank() }?.photoUri,
                )
            }

    suspend fun stopTrip(tripId: String): Trip? {
        // An unknown id returns null without writing anything.
        val trip = dataSource.getTripById(tripId) ?: return null
        // The clock is read once, so endTime and updatedAt get the same value.
        val pendingReview = trip.asPendingReview(nowProvider())
        dataSource.updateTrip(pendingReview)
        return pendingReview
    }
}

internal fun Trip.asPendingReview(now: Long): Trip =
    copy(
        status = "pending_review",
        endTime = now,
        updatedAt = now,
    )
