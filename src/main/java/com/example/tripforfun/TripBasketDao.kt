/*
 * Room data access for a shared pool of basket items and the per-session rows that place each item
 * in a session with a position and usage mode. Reads return plain entities or, for one session, a
 * joined record of item plus link; writes upsert, delete or retag single rows.
 */
package com.example.tripforfun

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface TripBasketDao {

    @Query("SELECT COUNT(*) FROM builder_basket_items")
    suspend fun countBasketItems(): Int

    @Query("SELECT COUNT(*) FROM builder_session_items")
    suspend fun countSessionItems(): Int

    @Query("SELECT * FROM builder_basket_items ORDER BY addedAtMillis ASC")
    suspend fun getAllBasketItems(): List<BuilderBasketItemEntity>

    @Query("SELECT * FROM builder_session_items ORDER BY sessionId ASC, position ASC")
    suspend fun getAllSessionItems(): List<BuilderSessionItemEntity>

    @Query("SELECT COUNT(*) FROM builder_session_items WHERE sessionId = :sessionId")
    suspend fun countItemsForSession(sessionId: String): Int

    /**
     * MAX over no rows yields SQL NULL, hence Int?; a session with no items returns null rather
     * than 0.
     */
    @Query("SELECT MAX(position) FROM builder_session_items WHERE sessionId = :sessionId")
    suspend fun getMaxPositionForSession(sessionId: String): Int?

    @Query("SELECT * FROM builder_basket_items WHERE dedupeKey = :dedupeKey LIMIT 1")
    suspend fun getBasketItemByDedupeKey(dedupeKey: String): BuilderBasketItemEntity?

    @Query("SELECT * FROM builder_session_items WHERE sessionId = :sessionId AND basketItemId = :itemId LIMIT 1")
    suspend fun getSessionItem(
        sessionId: String,
        itemId: String
    ): BuilderSessionItemEntity?

    @Query("SELECT * FROM builder_basket_items WHERE id = :itemId")
    suspend fun getBasketItemById(itemId: String): BuilderBasketItemEntity?

    @Upsert
    suspend fun upsertBasketItem(item: BuilderBasketItemEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSessionItem(item: BuilderSessionItemEntity)

    @Query("DELETE FROM builder_basket_items WHERE id = :itemId")
    suspend fun deleteBasketItemById(itemId: String)

    @Query("DELETE FROM builder_session_items WHERE sessionId = :sessionId AND basketItemId = :itemId")
    suspend fun removeItemFromSession(
        sessionId: String,
        itemId: String
    )

    /**
     * Only links with usageMode 'include' are returned. The link's addedAtMillis is aliased so it
     * does not clash with the basket item's own column, and it breaks ties between equal
     * positions.
     */
    @Query(
        """
        SELECT b.*, s.sessionId, s.position, s.usageMode, s.manualOrderAllowed, s.addedAtMillis AS usageAddedAtMillis
        FROM builder_basket_items b
        INNER JOIN builder_session_items s ON s.basketItemId = b.id
        WHERE s.sessionId = :sessionId
            AND s.usageMode = 'include'
        ORDER BY s.position ASC, s.addedAtMillis ASC
        """
    )
    suspend fun getItemsForSession(sessionId: String): List<BuilderSessionBasketItemRecord>

    /**
     * Returns the number of rows changed, so 0 means the item is not linked to that session.
     */
    @Query(
        """
        UPDATE builder_session_items
        SET usageMode = :usageMode
        WHERE sessionId = :sessionId AND basketItemId = :itemId
        """
    )
    suspend fun updateSessionItemUsageMode(
        sessionId: String,
        itemId: String,
        usageMode: String
    ): Int
}
