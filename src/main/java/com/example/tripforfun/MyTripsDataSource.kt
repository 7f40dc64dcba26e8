/*
 * Declares suspending reads of stored trips, their track points and points of interest, plus
 * saving an updated trip.
 */
package com.example.tripforfun

interface MyTripsDataSource {
    suspend fun getAllTrips(): List<Trip>
    suspend fun getTripById(tripId: String): Trip?
    suspend fun updateTrip(trip: Trip)
    suspend fun getEffectiveTrackPointsForTrip(tripId: String): List<TrackPoint>
    suspend fun getEffectivePoisForTrip(tripId: String): List<POI>
}
