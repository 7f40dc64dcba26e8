/*
 * Room data access for the trips table. Reads come either as one-shot suspend calls or as Flows
 * that emit again whenever the table changes. Writes cover whole-row insert, update and delete,
 * plus a narrow update of only the sync columns.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TripDao {
    @Query("SELECT * FROM trips ORDER BY startedAt DESC")
    suspend fun getAllTrips(): List<Trip>

    /**
     * Emits null while no trip has this id.
     */
    @Query("SELECT * FROM trips WHERE id = :tripId LIMIT 1")
    fun observeTripById(tripId: String): Flow<Trip?>

    /**
     * Returns trips that have no cloud id or whose sync state is anything other than SYNCED, most
     * recently updated first.
     */
    @Query(
        """
        SELECT * FROM trips
        WHERE cloudTripId IS NULL
           OR syncState != 'SYNCED'
        ORDER BY updatedAt DESC
        """,
    )
    fun observeUnsyncedPublicTrips(): Flow<List<Trip>>

    /**
     * Counts private trips with no cloud id whose pois and trackPoints text both begin with "[",
     * so both columns look like JSON arrays.
     */
    @Query("SELECT COUNT(*) FROM trips WHERE isPublic = 0 AND cloudTripId IS NULL AND pois LIKE '[%' AND trackPoints LIKE '[%'")
    suspend fun countSyncableTrips(): Int

    @Query("SELECT * FROM trips WHERE status = 'DRAFT' ORDER BY startedAt DESC")
    suspend fun getDraftTrips(): List<Trip>

    @Query("SELECT * FROM trips WHERE status = 'FINISHED' OR status = 'COMPLETED' ORDER BY startedAt DESC")
    suspend fun getFinishedTrips(): List<Trip>

    @Query("SELECT * FROM trips WHERE status = '${TripStatus.PENDING_REVIEW}' ORDER BY startedAt DESC")
    suspend fun getPendingReviewTrips(): List<Trip>

    /**
     * Finds route trips that have track points but a null or empty effectivePointsJson, newest
     * first. The result has at most limit ids, so callers can process them in batches.
     */
    @Query(
        """
        SELECT id
        FROM trips
        WHERE displayMode = 'ROUTE'
          AND trackPoints <> '[]'
          AND COALESCE(effectivePointsJson, '') = ''
        ORDER BY startedAt DESC
        LIMIT :limit
        """,
    )
    suspend fun getRouteBackedTripIdsMissingEffectivePoints(limit: Int): List<String>

    @Query("SELECT * FROM trips WHERE id = :tripId LIMIT 1")
    suspend fun getTripById(tripId: String): Trip?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTrip(trip: Trip)

    /**
     * Matches rows by primary key. A trip with no existing row changes nothing.
     */
    @Update
    suspend fun updateTrip(trip: Trip)

    @Query("DELETE FROM trips WHERE id = :tripId")
    suspend fun deleteTrip(tripId: String)

    /**
     * Writes only the sync columns and updatedAt, leaving the rest of the row untouched. A null
     * lastSyncedAt clears the stored value.
     */
    @Query("UPDATE trips SET syncState = :syncState, syncError = :syncError, lastSyncedAt = :lastSyncedAt, updatedAt = :updatedAt WHERE id = :tripId")
    suspend fun updateSyncState(
        tripId: String,
        syncState: String,
        syncError: String?,
        lastSyncedAt: Long?,
        updatedAt: Long,
    )
}
