package com.example.tripforfun

class RoomMyTripsDataSource(
    private val db: AppDatabase
) : MyTripsDataSource {
    override suspend fun getAllTrips(): List<Trip> =
        db.tripDao().getAllTrips()

    override suspend fun getTripById(tripId: String): Trip? =
        db.tripDao().getTripById(tripId)

    override suspend fun updateTrip(trip: Trip) {
        db.tripDao().updateTrip(trip)
    }

    /**
     * The db receiver selects the AppDatabase extension in LocalTripData.kt; dropping it would make
     * this method call itself.
     */
    override suspend fun getEffectiveTrackPointsForTrip(tripId: String): List<TrackPoint> =
        db.getEffectiveTrackPointsForTrip(tripId)

    override suspend fun getEffectivePoisForTrip(tripId: String): List<POI> =
        db.getEffectivePoisForTrip(tripId)
}
