/*
 * Exercises MyTripsPageFlowMvi against Room and the server of StandInServerRule with a signed-in
 * account. It covers listing recorded trips, sharing a trip's edited track as a GPX file through a
 * chooser, adding a trip to the plan basket, favouriting and publishing a place with its photo,
 * and the empty state with the auto-name switch. record writes trips straight into Room, and
 * places go in through their DAO, before showScreen composes the page with refreshOnOpen. Waits
 * run the main looper so that work the store posts there completes. The database singleton is
 * reset after each test.
 */
package com.example.tripforfun

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.tripforfun.standin.StandInServerRule
import java.io.File
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** My Trips tab through the real screen, its store, Room and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MyTripsTest {
    @get:Rule val standIn = StandInServerRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use asks RuntimeEnvironment for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val db by lazy { AppDatabase.getInstance(app) }

    @Before
    fun signIn() = runBlocking {
        standIn.server.state.createAccount("walker@example.test", PASSWORD).confirmedAt = Instant.now()
        AuthRepository().signIn("walker@example.test", PASSWORD).getOrThrow()
        Unit
    }

    @After
    fun close() {
        db.close()
        // Nulls the static INSTANCE so the next test opens a new database rather than this closed
        // one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun recordedTripsAreListedSharedAsEditedGpxAndAddedToThePlan() {
        // The slash in this title shows up as an underscore in the exported file name.
        record("t1", "Sea walk/bay", listOf(54.1 to 10.1, 54.2 to 10.2, 54.3 to 10.3))
        record("t2", "Hill ride", listOf(55.0 to 11.0, 55.1 to 11.1))
        showScreen()
        waitForText("Sea walk/bay")
        compose.onNodeWithText("Hill ride").assertExists()

        // Clicks the Edited button inside the card of trip t1, not the card of t2.
        inTrip("t1", "Edited").performClick()
        waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as its EXTRA_INTENT.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/gpx+xml", share.type)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The slash and the spaces of "Sea walk/bay" become underscores, and the file sits under
        // gpx_exports behind the app's FileProvider.
        assertEquals("content://com.example.tripforfun.fileprovider/gpx_exports/trip_EDIT_Sea_walk_bay_t1.gpx", uri.toString())
        val gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File(app.cacheDir, "gpx_exports/trip_EDIT_Sea_walk_bay_t1.gpx")).documentElement
        assertEquals("1.1", gpx.getAttribute("version"))
        val points = gpx.getElementsByTagName("trkpt")
        // The exported track keeps the three recorded points in order.
        assertEquals(listOf("54.1", "54.2", "54.3"), (0 until points.length).map { (points.item(it) as org.w3c.dom.Element).getAttribute("lat") })

        inTrip("t1", "Plan").performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Trip added to the plan. Items in plan: 1." }
        // The basket is read for the session that BuilderSessionRepository restores as active.
        val basket = runBlocking { TripBasketRepository(app).getItemsForSession(BuilderSessionRepository(app).restoreActiveSession()?.sessionId) }
        assertEquals(listOf("t1"), basket.map { it.sourceTripId })
    }

    @Test
    fun aFavouritePlaceIsPublishedWithItsPhotoAndComesBackFromThePlacesList() {
        // A small photo file in app storage, uploaded when the place is published.
        val photo = File(app.filesDir, "lake.webp").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        // The place goes straight into Room and is not yet a favourite.
        runBlocking { db.myPlaceDao().upsert(MyPlaceEntity("p1", "Quiet lake", "Reeds and a jetty", "Vaizdas", 54.5, 10.5, photoUri = photo.path, createdAt = 1_000L, updatedAt = 1_000L)) }
        showScreen()
        waitForText("Places").performClick()
        waitForText("Add to favorites?")
        compose.onNodeWithText("View ·", substring = true).assertExists() // the type's label, not its stored value
        // The prompt text itself is the clickable control that marks the place as a favourite.
        compose.onNodeWithText("Add to favorites?").performClick()
        waitForText("Favorite")
        compose.onNodeWithText("Publish").performClick()
        waitForText("Published")

        assertTrue(runBlocking { db.myPlaceDao().getById("p1")!!.isFavorite })
        val published = runBlocking { SharedFeedRepository(app).getRemotePlaces() }.getOrThrow().single()
        assertEquals(listOf("Quiet lake", "Reeds and a jetty"), listOf(published.title, published.description))
        // The public URL path contains the only account's id and the place id.
        assertTrue(published.imageUrl!!.endsWith("/storage/v1/object/public/trip-media/${standIn.server.state.accounts().single().id}/places/p1/cover.webp"))
        // The object was actually stored in the trip-media bucket on the server.
        assertNotNull(standIn.server.state.storedObject("trip-media", published.imageUrl!!.substringAfter("trip-media/")))
    }

    @Test
    fun noTripsShowsTheEmptyStateAndTheNameSwitchAsksUntilTurnedOff() {
        showScreen()
        waitForText("No trips yet. Start recording to create one.")
        // "Ask for a trip name" is on while Home asks; off, Home names trips itself.
        compose.onNodeWithTag("auto-name").assertIsOn().performClick()
        // Turning the switch off must store the auto-name flag as true. waitFor polls until that
        // write is visible.
        waitFor { readMyTripsAutoNameEnabled(app) }
        compose.onNodeWithTag("auto-name").assertIsOff()
    }

    /** What a recording leaves: the trip, each accepted fix as an original and an editable point, then stop. */
    private fun record(tripId: String, title: String, fixes: List<Pair<Double, Double>>) = runBlocking {
        // The trip starts at 1_000 ms.
        db.tripDao().insertTrip(Trip(tripId = tripId, title = title, startTime = 1_000L))
        fixes.forEachIndexed { index, (lat, lon) ->
            for (original in listOf(true, false)) {
                // Two rows per fix, an original and an editable copy, 5 s apart, so the second fix
                // is at 6_000 ms.
                db.trackPointDao().insertTrackPoint(TrackPoint(tripId = tripId, lat = lat, lon = lon, timestamp = 1_000L + index * 5_000L, isOriginal = original))
            }
        }
        // The trip is then moved to pending review, as stopping a recording leaves it.
        db.tripDao().updateTrip(db.tripDao().getTripById(tripId)!!.asPendingReview(60_000L))
    }

    private fun showScreen() = compose.setContent {
        // refreshOnOpen makes the page load its data as soon as it is composed.
        MyTripsPageFlowMvi(openTripOnMap = {}, openTripEditor = {}, refreshOnOpen = true)
    }

    private fun inTrip(tripId: String, text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("trip-$tripId")))

    /** Runs what the store posted to the main thread until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(TIMEOUT) {
        // Idles the main looper on every poll so that what the store posted is run before the
        // condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(text: String): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    private companion object {
        const val PASSWORD = "Trail-mix-2024"
        const val TIMEOUT = 10_000L
    }
}
