/*
 * Drives TripScreen on a plain Application under Robolectric. It starts a recording through the
 * name dialog, runs LocationService by hand on simulated GPS fixes, and checks Room, the live
 * MapLibre map, POIs with photos, the plan panel and the path without permission. simulate
 * advances the shadow clock and hands a Location to the shadow LocationManager. feed then waits
 * until the service's own coroutine scope has no active child before the database is read.
 * awaitValue is the shared poll, running the main looper until a condition yields a value. After
 * each test the database is closed and its singleton reset.
 */
package com.example.tripforfun

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/** Home tab: record a trip through the location service, add a POI with a photo, the live map. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // a plain app: TripForFunApp's start-up schedules background sync
class HomeTabTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Because of the Config override, this is the plain Application whose permissions and started
     * services the shadows control.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the database opens only when a test first reads it.
     */
    private val db by lazy { AppDatabase.getInstance(app) }

    @After
    fun closeDatabase() {
        db.close()
        // Reflection nulls the static INSTANCE so the next getInstance builds a new database
        // instead of returning this closed one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun recordThroughTheServiceShowTheTrackOnTheMapAndStopForReview() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Lets the test save and restore the composition's saveable state as if the activity were
        // recreated.
        val restoration = StateRestorationTester(compose)
        restoration.setContent { TripScreen() }
        // The name dialog outlives a recreation of the screen.
        val tripId = startRecordingThroughNameDialog(restoration::emulateSavedInstanceStateRestore)

        // The service runs with the trip id and stores the fixes that pass its warm-up (four on a car trip).
        val started = shadowOf(app).nextStartedService
        assertEquals(tripId, started.getStringExtra(LocationService.EXTRA_TRIP_ID))
        // The service is built by hand from that intent. create followed by startCommand calls
        // onStartCommand with flags 0 and start id 1.
        val serviceController = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1)
        val service = serviceController.get()
        // The fix times are 1 s apart in their time field, while each feed advances the shadow
        // clock by 3 s.
        FIXES.forEachIndexed { index, (lat, lon) -> feed(lat, lon, 1_700_000_000_000L + index * 1_000L, service) }
        val stored = runBlocking { db.trackPointDao().getEditedPointsForTrip(tripId) }
        // Six fixes go in, but only the last three are stored as edited points.
        assertEquals(FIXES.takeLast(3), stored.map { it.lat to it.lon })
        // The original points hold the same coordinates as the edited ones.
        assertEquals(stored.map { it.lat to it.lon }, runBlocking { db.trackPointDao().getOriginalPointsForTrip(tripId) }.map { it.lat to it.lon })

        // The live map draws the recorded track as a line.
        val map = homeMap()
        // Polls until the track source holds exactly one feature: a LineString with three
        // coordinates, read back as latitude-longitude pairs.
        val line = awaitValue {
            val feature = (map.style?.getSource("home-track-source") as? GeoJsonSource)?.features()?.singleOrNull()
            (feature?.geometry() as? LineString)?.coordinates()?.map { it.latitude() to it.longitude() }?.takeIf { it.size == 3 }
        }
        assertEquals(FIXES.takeLast(3), line)

        // Android restarts the sticky service with a null intent: it goes on with the active trip.
        serviceController.destroy()
        // Built without an intent.
        val restarted = Robolectric.buildService(LocationService::class.java).create()
        // A null intent with START_FLAG_RETRY and start id 2 mimics the system restarting the
        // sticky service.
        restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, 2)
        feed(54.6878, 25.2803, 1_700_000_006_000L, restarted.get())
        // The restarted service stores this single fix at once as the fourth point of the same
        // trip.
        assertEquals(FIXES.takeLast(3) + (54.6878 to 25.2803), runBlocking { db.trackPointDao().getEditedPointsForTrip(tripId) }.map { it.lat to it.lon })

        compose.onNodeWithText("Stop recording").performClick()
        awaitValue { compose.onAllNodesWithText("Start recording").fetchSemanticsNodes().firstOrNull() }
        // Stopping leaves the trip pending review rather than deleting or completing it.
        assertEquals(TripStatus.PENDING_REVIEW, runBlocking { db.tripDao().getTripById(tripId) }?.status)
        // The shadow records the stopService intent for LocationService.
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        restarted.destroy()
    }

    @Test
    fun aSecondStartCommandKeepsOneLocationCallback() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.setContent { TripScreen() }
        val tripId = startRecordingThroughNameDialog()
        // Started again while it runs, the service stores each fix once, as after a single start.
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService).create()
            .startCommand(0, 1).startCommand(0, 2).get()
        FIXES.forEachIndexed { index, (lat, lon) -> feed(lat, lon, 1_700_000_000_000L + index * 1_000L, service) }
        assertEquals(FIXES.takeLast(3), runBlocking { db.trackPointDao().getEditedPointsForTrip(tripId) }.map { it.lat to it.lon })
    }

    @Test
    fun poiWithAGalleryPhotoWhileRecordingIsSavedWithTheTrip() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val restoration = StateRestorationTester(compose)
        restoration.setContent { TripScreen() }
        val tripId = startRecordingThroughNameDialog()
        // No fix was stored yet, so the POI takes the device's current position.
        simulate(54.70, 25.30, System.currentTimeMillis())

        compose.onNodeWithText("Add POI").performClick()
        awaitValue { compose.onAllNodesWithText("New POI").fetchSemanticsNodes().firstOrNull() }
        compose.onNodeWithText("Title").performTextInput("Old mill")
        // The default test screen is short, so the dialog's buttons are clicked through their action.
        compose.onNodeWithText("Gallery").performSemanticsAction(SemanticsActions.OnClick)
        // The Gallery button launched an activity for result, and the shadow keeps its intent so
        // that a result can be sent back.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        // A real 40×30 JPEG in the cache directory is the picked image.
        val jpeg = File(app.cacheDir, "picked.jpg").apply { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", this) }
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg)))
        // The label changes to Change photo once a photo is attached.
        awaitValue { compose.onAllNodesWithText("Change photo").fetchSemanticsNodes().firstOrNull() }
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)

        // The toast confirms the save. The database is read only after it appears.
        awaitValue { ShadowToast.getTextOfLatestToast()?.takeIf { it == "POI saved." } }
        val pois = runBlocking { db.poiDao().getPOIsForTrip(tripId) }
        // The POI is stored as two rows, one original and one edited (sorted false before true).
        assertEquals(listOf(false, true), pois.map { it.isOriginal }.sorted())
        pois.forEach { poi ->
            assertEquals("Old mill" to (54.70 to 25.30), poi.title to (poi.lat to poi.lon))
            // Each row points at a separate, non-empty file rather than the picked one.
            assertTrue(File(poi.photoUri!!).length() > 0 && poi.photoUri != jpeg.path)
        }
        // Saving the POI also creates exactly one place linked to the trip and to the POI's
        // remoteId.
        val place = runBlocking { db.myPlaceDao().getAll() }.single()
        assertEquals(tripId to pois.first().remoteId, place.sourceTripId to place.sourcePoiId)
        // A single upsert sync operation is queued for that place.
        assertEquals(listOf("upsert"), runBlocking { db.userSyncOperationDao().getOutstandingForEntity("my_place", place.placeId) }.map { it.operation })

        // A second POI in the same session saves as well.
        compose.onNodeWithText("Add POI").performClick()
        awaitValue { compose.onAllNodesWithText("New POI").fetchSemanticsNodes().firstOrNull() }
        compose.onNodeWithText("Title").performTextInput("Bridge")
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        // Polls the database until both Bridge rows exist, since this POI has no photo and its
        // save is not awaited any other way.
        awaitValue { runBlocking { db.poiDao().getPOIsForTrip(tripId) }.filter { it.title == "Bridge" }.takeIf { it.size == 2 } }
        awaitValue { compose.onAllNodesWithText("Add POI").fetchSemanticsNodes().firstOrNull() }

        // Stopped in My Trips, the trip no longer shows as recording when Home comes back.
        ViewModelProvider(ViewModelStore(), MyTripsViewModel.Factory(app))[MyTripsViewModel::class.java].stopTrip(tripId)
        // Waits until the status is no longer "active".
        awaitValue { runBlocking { db.tripDao().getTripById(tripId) }?.status?.takeIf { it != "active" } }
        // Recreating the composition makes Home read the trip state again, and it must now offer
        // Start recording.
        restoration.emulateSavedInstanceStateRestore()
        awaitValue { compose.onAllNodesWithText("Start recording").fetchSemanticsNodes().firstOrNull() }
    }

    @Test
    @Config(qualifiers = "h780dp") // tall enough that the plan panel clears the buttons at the bottom
    fun theActivePlanStopsFromTheHomePanel() {
        // A plan with one drive leg between two points.
        val plan = PlanDraftCandidateDto("plan", "Coast loop", legs = listOf(PlanDraftDriveLegDto("leg", GeoPoint(54.68, 25.28), GeoPoint(54.9, 23.9))))
        // Saved before the screen is composed, so Home finds the plan active when it opens.
        val persistence = TripArchitectExecutionPersistence(app).apply { save(RouteExecutionSessionDto("execution", "session", "plan", plan)) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        compose.setContent { TripScreen() }
        awaitValue { compose.onAllNodesWithText("Coast loop").fetchSemanticsNodes().firstOrNull() }

        compose.onNodeWithText("Stop plan").performClick()
        // Unit.takeIf turns the "no Coast loop node" check into a non-null value for awaitValue.
        awaitValue { Unit.takeIf { compose.onAllNodesWithText("Coast loop").fetchSemanticsNodes().isEmpty() } }
        // Stopping the plan clears the saved execution session.
        assertNull(persistence.load())
    }

    @Test
    fun withoutLocationPermissionNothingRecords() {
        // No location permission is granted in this test.
        compose.setContent { TripScreen() }
        compose.onNodeWithText("Allow location access to record trips.").assertExists()

        compose.onNodeWithText("Start recording").performClick()
        compose.waitForIdle()
        assertTrue(ShadowToast.showedToast("Allow location access first."))
        // The click must ask for fine location instead of starting anything.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(compose.activity).lastRequestedPermission.requestedPermissions)
        // No service start, no name dialog and no trip row may follow a refused start.
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(compose.onAllNodesWithText("Name your trip").fetchSemanticsNodes().isEmpty())
        assertTrue(runBlocking { db.tripDao().getAllTrips() }.isEmpty())
    }

    /** Start recording, answer the name dialog; returns the id of the trip it stored as active. */
    private fun startRecordingThroughNameDialog(beforeStart: () -> Unit = {}): String {
        compose.onNodeWithText("Start recording").performClick()
        awaitValue { compose.onAllNodesWithText("Name your trip").fetchSemanticsNodes().firstOrNull() }
        // Runs while the name dialog is open, before Start is clicked.
        beforeStart()
        compose.onNodeWithText("Start").performClick()
        awaitValue { compose.onAllNodesWithText("Stop recording").fetchSemanticsNodes().firstOrNull() }
        val trip = runBlocking { db.tripDao().getAllTrips() }.single()
        // The trip is stored as active with the default name "Trip 1".
        assertEquals("active" to "Trip 1", trip.status to trip.title)
        return trip.tripId
    }

    private fun simulate(lat: Double, lon: Double, time: Long) {
        // The location manager delivers a fix only after the listener's minimum interval.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        // elapsedRealtimeNanos is read after the clock advance, so it matches the shadow clock's
        // current time. Accuracy is fixed at 8 for every fix.
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 8f; this.time = time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // The shadow passes the location to its registered listeners. Idling runs the callbacks
        // posted to the main looper.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Feeds one fix and waits until the service has handled it (its writes run on its own scope). */
    private fun feed(lat: Double, lon: Double, time: Long, service: LocationService) {
        simulate(lat, lon, time)
        // Reflection reads the service's private serviceScope so the test can see its running
        // jobs.
        val scope = LocationService::class.java.getDeclaredField("serviceScope").apply { isAccessible = true }.get(service) as CoroutineScope
        // Done once no child of the scope's Job is active. The !! fails if the scope has no Job.
        awaitValue { Unit.takeIf { scope.coroutineContext[Job]!!.children.none { it.isActive } } }
    }

    private fun homeMap(): MapLibreMap {
        // Depth-first search of the view tree for the first MapView.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        var map: MapLibreMap? = null
        // The callback can run later, so awaitValue polls until map is set.
        find(compose.activity.window.decorView)!!.getMapAsync { map = it }
        return awaitValue { map }
    }

    /** Lets the main looper (and its delayed polls) run until [value] gives something. */
    private fun <T : Any> awaitValue(value: () -> T?): T {
        // Up to 200 rounds. Each round waits for Compose to go idle, tries the value, advances the
        // main looper by 500 ms of shadow time and sleeps 10 ms, which is about 100 s of shadow
        // time in all.
        repeat(200) {
            compose.waitForIdle()
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            Thread.sleep(10)
        }
        // One last try. checkNotNull throws IllegalStateException if the value is still null.
        return checkNotNull(value()) { "condition not reached" }
    }

    private companion object {
        /** Six fixes a few metres apart, heading north-east. */
        val FIXES = listOf(54.6872 to 25.2797, 54.6873 to 25.2798, 54.6874 to 25.2799, 54.6875 to 25.28, 54.6876 to 25.2801, 54.6877 to 25.2802)
    }
}
