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
     * Passing db selects the top-level overload; dropping it would make this method call itself.
     */
    override suspend fun getEffectiveTrackPointsForTrip(tripId: String): List<TrackPoint> =
        getEffectiveTrackPointsForTrip(db, tripId)

    override suspend fun getEffectivePoisForTrip(tripId: String): List<POI> =
        getEffectivePoisForTrip(db, tripId)
}
