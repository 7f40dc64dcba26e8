/*
 * Room queries on saved_public_place: ids or rows newest-first by savedAtMillis, a count, lookups
 * by id or by source trip and POI, delete and upsert.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface SavedPublicPlaceDao {

    @Query("SELECT id FROM saved_public_place ORDER BY savedAtMillis DESC")
    suspend fun getSavedPlaceIds(): List<String>

    @Query(
        """
        SELECT * FROM saved_public_place
        ORDER BY savedAtMillis DESC
        LIMIT :limit
        """
    )
    /**
     * SQLite treats a negative limit as no limit.
     */
    suspend fun getRecent(limit: Int): List<SavedPublicPlaceEntity>

    @Query(
        """
        SELECT * FROM saved_public_place
        ORDER BY savedAtMillis DESC
        """
    )
    suspend fun getAll(): List<SavedPublicPlaceEntity>

    @Query("SELECT COUNT(*) FROM saved_public_place")
    suspend fun countAll(): Int

    /**
     * SQL "=" never matches NULL, so a null sourceTripId or sourcePoiId returns null. LIMIT 1
     * keeps a single id when several rows share the pair.
     */
    @Query("SELECT id FROM saved_public_place WHERE sourceTripId = :sourceTripId AND sourcePoiId = :sourcePoiId LIMIT 1")
    suspend fun getSavedPlaceIdBySource(sourceTripId: String?, sourcePoiId: String?): String?

    @Query("SELECT * FROM saved_public_place WHERE id = :placeId LIMIT 1")
    suspend fun getById(placeId: String): SavedPublicPlaceEntity?

    @Query("DELETE FROM saved_public_place WHERE id = :placeId")
    suspend fun deleteById(placeId: String)

    /**
     * Inserts the row, or updates the row that has the same primary key.
     */
    @Upsert
    suspend fun upsert(place: SavedPublicPlaceEntity)
}
