/*
 * Saves public places through the DAO, stamps each save with nowProvider's time, and returns the
 * saved ids.
 */
package com.example.tripforfun

import android.content.Context

class SavedPlaceRepository(
    private val dao: SavedPublicPlaceDao,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    // Takes the DAO from AppDatabase using the application context and keeps the default system
    // clock.
    constructor(context: Context) : this(
        dao = AppDatabase.getInstance(context.applicationContext).savedPublicPlaceDao()
    )

    suspend fun getSavedPlaceIds(): Set<String> = dao.getSavedPlaceIds().toSet()

    suspend fun save(place: PublicPlaceFeedItem): Set<String> {
        dao.upsert(place.toEntity(savedAt = nowProvider()))
        // Re-reads after the upsert, so callers get the whole saved set newest-first.
        return getSavedPlaceIds()
    }
}
