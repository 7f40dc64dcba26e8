/*
 * Room access to the my_places table, all suspending. Callers write whole rows through upsert or
 * update, or change single fields by id with setPublishedTripId and setFavorite, which also stamp
 * updated_at with the time the caller passes.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface MyPlaceDao {
    /**
     * REPLACE means a row with an existing primary key is deleted and reinserted, while update
     * below changes only rows already present.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(place: MyPlaceEntity)

    @Update
    suspend fun update(place: MyPlaceEntity)

    @Query("SELECT COUNT(*) FROM my_places")
    suspend fun countAll(): Int

    @Query("SELECT * FROM my_places ORDER BY createdAt DESC")
    suspend fun getAll(): List<MyPlaceEntity>

    @Query("SELECT * FROM my_places WHERE id = :placeId LIMIT 1")
    suspend fun getById(placeId: String): MyPlaceEntity?

    @Query("SELECT * FROM my_places WHERE published_trip_id = :tripId")
    suspend fun getBySourceTripId(tripId: String): List<MyPlaceEntity>

    @Query("UPDATE my_places SET published_trip_id = :publishedTripId, updated_at = :updatedAt WHERE id = :placeId")
    suspend fun setPublishedTripId(placeId: String, publishedTripId: String, updatedAt: Long)

    @Query("DELETE FROM my_places WHERE id = :placeId")
    suspend fun deleteById(placeId: String)

    @Query("UPDATE my_places SET is_favorite = :isFavorite, updated_at = :updatedAt WHERE id = :placeId")
    suspend fun setFavorite(placeId: String, isFavorite: Boolean, updatedAt: Long)
}
