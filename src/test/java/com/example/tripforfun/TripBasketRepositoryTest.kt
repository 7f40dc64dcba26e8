/*
 * Checks that after BuilderSessionRepository saves the active session as a draft,
 * TripBasketRepository puts the next add into a new session, and that the earlier draft still
 * lists the re-added item. Runs on the real Room database under Robolectric, closing it and
 * clearing its INSTANCE field after each test.
 */
package com.example.tripforfun

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TripBasketRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun close() {
        AppDatabase.getInstance(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun addingAPlaceAgainToANewDraftKeepsItInTheEarlierDraft() = runBlocking {
        val baskets = TripBasketRepository(app)
        val place = listOf(GeoPoint(54.65, 24.93)).toBasketGeometrySummary().let { geometry ->
            TripBasketItem(itemId = "castle", sourceType = TripBasketSourceType.POI, sourcePoiIds = listOf("castle"), geometrySummary = geometry, savedAt = 1L)
        }
        // The first session's id is kept so its items can be read after a second session exists.
        val first = baskets.addItemToActiveSession(null, place).session.sessionId
        BuilderSessionRepository(app).saveActiveDraftAndClear(first)
        // The second add writes the same item row again, for a new draft.
        val second = baskets.addItemToActiveSession(null, place.copy(metadataSummary = BuilderMetadataSummary(title = "Castle"))).session.sessionId

        // Saving the draft and clearing must leave the second add in a different session.
        assertNotEquals(first, second)
        // The earlier draft still lists the item, and its title is the one from the second add,
        // since both adds write the same item row.
        assertEquals(listOf("Castle"), baskets.getItemsForSession(first).map { it.metadataSummary.title })
        // The new draft lists the item under the same itemId.
        assertEquals(listOf("castle"), baskets.getItemsForSession(second).map { it.itemId })
    }
}
