/*
 * Checks AppDatabase under Robolectric through its DAOs. A trip with track points and a POI is
 * read back, the trip's Flow emits again after a sync-state update, and deleting the trip removes
 * its points and POIs. Each test gets the singleton afresh and closes it afterwards.
 */
package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun close() {
        db.close()
        // getInstance keeps the closed database in its singleton; the next test opens a fresh one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private suspend fun insertTripWithPointsAndPoi() {
        db.tripDao().insertTrip(Trip(tripId = "t1", title = "Coast", startTime = 1_000L, status = TripStatus.PENDING_REVIEW))
        // Points go in newest first, so the check below shows getOriginalPointsForTrip returns
        // them sorted by timestamp.
        db.trackPointDao().insertAll(listOf(
            TrackPoint(tripId = "t1", lat = 54.2, lon = 10.2, timestamp = 2_000L, isOriginal = true),
            TrackPoint(tripId = "t1", lat = 54.1, lon = 10.1, timestamp = 1_000L, isOriginal = true),
        ))
        db.poiDao().insertPOI(POI(tripId = "t1", lat = 54.15, lon = 10.15, type = "PHOTO", note = "view", timestamp = 1_500L, altitudeMeters = 12.5))
    }

    @Test
    fun tripWithTrackPointsAndPoiRoundTripsAndItsFlowEmitsTheUpdate() = runBlocking {
        insertTripWithPointsAndPoi()
        assertEquals("pending_review", db.tripDao().getTripById("t1")?.status)
        assertEquals(listOf(1_000L, 2_000L), db.trackPointDao().getOriginalPointsForTrip("t1").map { it.timestamp })
        val poi = db.poiDao().getPOIsForTrip("t1").single()
        assertEquals(listOf("PHOTO", "view", "12.5"), listOf(poi.type, poi.note, poi.altitudeMeters.toString()))

        // UNLIMITED keeps send from suspending, so the collector never waits on the test.
        val syncStates = Channel<String?>(Channel.UNLIMITED)
        val watcher = launch(Dispatchers.IO) { db.tripDao().observeTripById("t1").collect { syncStates.send(it?.syncState) } }
        // The first emission is the current row; its syncState was never set, so 'local_only'
        // comes from a default. The timeout fails the test instead of hanging.
        assertEquals("local_only", withTimeout(10_000) { syncStates.receive() })
        db.tripDao().updateSyncState("t1", "synced", null, 5_000L, 5_000L)
        assertEquals("synced", withTimeout(10_000) { syncStates.receive() })
        // runBlocking waits for its children, so the endless collect must be cancelled for the
        // test to finish.
        watcher.cancel()
    }

    @Test
    fun deletingATripCascadesToItsTrackPointsAndPois() = runBlocking {
        insertTripWithPointsAndPoi()
        db.tripDao().deleteTrip("t1")
        assertEquals(0, db.trackPointDao().getPointsForTrip("t1").size + db.poiDao().getPOIsForTrip("t1").size)
    }
}
