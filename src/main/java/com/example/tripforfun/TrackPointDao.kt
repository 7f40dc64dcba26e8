/*
 * Room queries for the track_points table: inserts points, reads a trip's points in timestamp
 * order, and reads or deletes the original (isOriginal = 1) and edited (isOriginal = 0) subsets
 * separately.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    @Insert
    suspend fun insertTrackPoint(point: TrackPoint)

    @Insert
    suspend fun insertAll(points: List<TrackPoint>)

    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY timestamp ASC")
    suspend fun getPointsForTrip(tripId: String): List<TrackPoint>

    /**
     * Unlike the one-shot read above, Room re-runs this query and emits a fresh list whenever
     * track_points changes.
     */
    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY timestamp ASC")
    fun observePointsForTrip(tripId: String): Flow<List<TrackPoint>>

    @Query("SELECT * FROM track_points WHERE tripId = :tripId AND isOriginal = 1 ORDER BY timestamp ASC")
    suspend fun getOriginalPointsForTrip(tripId: String): List<TrackPoint>

    @Query("SELECT * FROM track_points WHERE tripId = :tripId AND isOriginal = 0 ORDER BY timestamp ASC")
    suspend fun getEditedPointsForTrip(tripId: String): List<TrackPoint>

    @Query("DELETE FROM track_points WHERE tripId = :tripId")
    suspend fun deletePointsForTrip(tripId: String)

    /**
     * Original points stay, so a trip's original track survives the deletion of its edits.
     */
    @Query("DELETE FROM track_points WHERE tripId = :tripId AND isOriginal = 0")
    suspend fun deleteEditedPointsForTrip(tripId: String)

    @Query("SELECT * FROM track_points WHERE tripId = :tripId AND isOriginal = 0 ORDER BY timestamp DESC, pointId DESC LIMIT 1")
    suspend fun getLastEditedPointForTrip(tripId: String): TrackPoint?

    @Query("SELECT COUNT(*) FROM track_points WHERE isOriginal = 0")
    suspend fun countEditedPoints(): Int
}
