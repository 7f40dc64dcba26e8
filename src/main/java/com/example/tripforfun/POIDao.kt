/*
 * Reads and writes the trip_pois table through Room, mostly scoped by tripId. A trip's points come
 * back sorted by orderIndex and then timestamp, either once or as a Flow that emits again when the
 * table changes. Rows are split by isOriginal into original and edited sets, and remoteId groups
 * rows for sync, so lookups and deletes can target either slice.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface POIDao {
    @Query("SELECT * FROM trip_pois WHERE tripId = :tripId ORDER BY orderIndex ASC, timestamp ASC")
    fun observePOIsForTrip(tripId: String): Flow<List<POI>>
    
    @Query("SELECT * FROM trip_pois WHERE tripId = :tripId ORDER BY orderIndex ASC, timestamp ASC")
    suspend fun getPOIsForTrip(tripId: String): List<POI>

    /**
     * The sort is the reverse of the list queries, so LIMIT 1 gives the row that would sort last;
     * the result is null when the trip has no rows.
     */
    @Query("SELECT * FROM trip_pois WHERE tripId = :tripId ORDER BY orderIndex DESC, timestamp DESC LIMIT 1")
    suspend fun getLastPOIForTrip(tripId: String): POI?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPOI(poi: POI)
    
    /**
     * REPLACE overwrites any row whose poiId already exists, while a poiId of 0 lets Room generate
     * a new key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(pois: List<POI>)
    
    @Update
    suspend fun updatePOI(poi: POI)
    
    @Query("DELETE FROM trip_pois WHERE tripId = :tripId")
    suspend fun deletePOIsForTrip(tripId: String)

    @Query("SELECT * FROM trip_pois WHERE poiId = :poiId LIMIT 1")
    suspend fun getPOIById(poiId: Long): POI?

    @Query("UPDATE trip_pois SET photoUri = :photoUri WHERE poiId = :poiId")
    suspend fun updatePoiPhoto(poiId: Long, photoUri: String)

    /**
     * Returns a list because nothing in the schema makes remoteId unique within a trip.
     */
    @Query("SELECT * FROM trip_pois WHERE tripId = :tripId AND remoteId = :remoteId")
    suspend fun getPOIsByRemoteId(tripId: String, remoteId: String): List<POI>

    @Query("DELETE FROM trip_pois WHERE tripId = :tripId AND remoteId = :remoteId")
    suspend fun deletePOIsByRemoteId(tripId: String, remoteId: String)

    @Query("SELECT * FROM trip_pois WHERE tripId = :tripId AND isOriginal = 1")
    suspend fun getOriginalPOIsForTrip(tripId: String): List<POI>

    @Query("SELECT * FROM trip_pois WHERE tripId = :tripId AND isOriginal = 0")
    suspend fun getEditedPOIsForTrip(tripId: String): List<POI>

    @Query("DELETE FROM trip_pois WHERE tripId = :tripId AND isOriginal = 0")
    suspend fun deleteEditedPOIsForTrip(tripId: String)

    @Query("DELETE FROM trip_pois WHERE tripId = :tripId AND remoteId = :remoteId AND isOriginal = 0")
    suspend fun deleteEditedPOIsByRemoteId(tripId: String, remoteId: String)

    /**
     * Counts edited rows across all trips, not just one.
     */
    @Query("SELECT COUNT(*) FROM trip_pois WHERE isOriginal = 0")
    suspend fun countEditedPois(): Int
}
