package com.example.tripforfun

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tripforfun.standin.StandInServerRule
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Local trip: the trip map, the editor and publishing, through the real screens, Room and the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp") // a tall screen shows the whole editor
class TripEditorTest {
    @get:Rule val standIn = StandInServerRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use asks Robolectric for the application of the running test instead of
     * holding one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Opens on first use; close() shuts this same instance.
     */
    private val db by lazy { AppDatabase.getInstance(app) }
    /**
     * First access creates the poi_photos folder and writes a 40×30 JPEG named mill.webp into it;
     * record() gives its path to the first POI, and changePoiPhotoAndSave counts this folder's
     * files to detect the compressed copy.
     */
    private val mill by lazy { File(app.filesDir, "poi_photos/mill.webp").apply { parentFile!!.mkdirs(); writeImage(this) } }

    @Before
    fun testWorkManager() {
        // With a SynchronousExecutor, enqueued work runs on the calling thread once its
        // constraints are met, which runImmediateSync relies on.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun close() = runBlocking {
        // Signing out keeps the account session from the publish tests out of later tests.
        AuthRepository().signOut()
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun aRecordedTripOpensOnTheMapWithItsTrackPoisAndPhotos() {
        record()
        compose.setContent { TripDetailScreen(tripId = TRIP, autoCenterOnLocationOpenVersion = 1L, onBack = {}) }
        val map = map()
        // Collects coordinates from every source whose id starts with track-; distinct drops
        // repeats, and the wait ends only when the count equals TRACK's 21 points.
        val line = awaitValue {
            map.style?.sources.orEmpty().filter { it.id.startsWith("track-") }.flatMap { source ->
                (source as GeoJsonSource).features().flatMap { (it.geometry() as LineString).coordinates() }
            }.map { it.latitude() to it.longitude() }.distinct().takeIf { it.size == TRACK.size }
        }
        assertEquals(TRACK.map { it.lat to it.lon }, line)
        val pois = (map.style!!.getSource("poi-source") as GeoJsonSource).features()
        // POI features carry a 1-based index property in recorded order.
        assertEquals(listOf(1, 2, 3), pois.map { it.getNumberProperty("index").toInt() })

        // A POI picked in the list is ringed on the map; its photo opens full screen.
        compose.onNodeWithText("2. Bridge").performClick()
        // singleOrNull keeps the wait going until exactly one ringed feature exists.
        val ring = awaitValue { (map.style?.getSource("poi-selected-source") as? GeoJsonSource)?.features()?.singleOrNull() }
        // Bridge was recorded at TRACK[10], so the ring sits at longitude 25.0 + 10 × 0.001 =
        // 25.010.
        assertEquals(TRACK[10].lon, (ring.geometry() as Point).longitude(), 1e-9)
        compose.onNodeWithContentDescription("POI photo").performClick()
        // A Close control appearing is taken as the full-screen photo viewer being open.
        awaitValue { compose.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().firstOrNull() }
    }

    @Test
    @Config(qualifiers = "w320dp-h3000dp") // the map POI's dialog with its text fields goes idle only below ~340 dp
    fun stitchBetweenPoisThenTrimSavesAShorterEditedTrackAndKeepsTheOriginal() {
        record()
        showEditor()
        // Removing the track between the second and third POI cuts recorded points 11–15 and resets the trim.
        compose.onNodeWithTag("stitch-end-2").performClick()
        compose.onNodeWithTag("stitch-start-1").performClick()
        compose.onNodeWithTag("stitch-pois").performClick()
        awaitToast("Removed the track part between the POIs.")
        // After the cut the track has 16 points (indices 0–15); 0.25 and 0.75 of that span are
        // 3.75 and 11.25, and the saved result below keeps indices 3–11.
        compose.onNodeWithTag("trim-start").performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        compose.onNodeWithTag("trim-end").performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        // A POI placed on the map by recorded point 5 takes that point's time, so the trim keeps it.
        compose.onNodeWithText("Add POI to track").performClick()
        map().performClick(LatLng(TRACK[5].lat, TRACK[5].lon))
        // Waits for the POI dialog to open before pressing its Save, then waits for it to close.
        awaitValue { compose.onAllNodes(isDialog()).fetchSemanticsNodes().firstOrNull() }
        // The dialog-ancestor matcher picks the dialog's Save over the editor's own Save button.
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        awaitValue { Unit.takeIf { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() } }
        // Once the dialog has been shown, taps no longer reach the editor under Robolectric; its click actions do.
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        awaitToast("Draft saved.")

        // 16 points after the cut; 25 %–75 % of them are recorded points 3–10 and 16, with the POIs in that window.
        val edited = runBlocking { db.trackPointDao().getEditedPointsForTrip(TRIP) }
        assertEquals((TRACK.subList(3, 11) + TRACK[16]).map { it.lat to it.lon }, edited.map { it.lat to it.lon })
        // Mill at recorded point 2 lies before the trim window and is dropped; the untitled entry
        // is the POI placed on the map.
        assertEquals(listOf("Bridge", "Tower", null), runBlocking { db.poiDao().getEditedPOIsForTrip(TRIP) }.map { it.title })
        // The original rows are untouched: all 21 points and the three recorded POIs.
        assertEquals(TRACK.map { it.lat to it.lon }, runBlocking { db.trackPointDao().getOriginalPointsForTrip(TRIP) }.map { it.lat to it.lon })
        assertEquals(3, runBlocking { db.poiDao().getOriginalPOIsForTrip(TRIP) }.size)

        // Saved as POIs only, the trip keeps its trimmed track for showing the full track again.
        ShadowToast.reset()
        // The single toggleable node is the POIs-only option; its click action is used because
        // taps no longer reach the editor.
        compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Save").performSemanticsAction(SemanticsActions.OnClick)
        awaitToast("Draft saved.")
        // The POIs-only save leaves the edited track exactly as the first save stored it.
        assertEquals(edited.map { it.lat to it.lon }, runBlocking { db.trackPointDao().getEditedPointsForTrip(TRIP) }.map { it.lat to it.lon })
    }

    @Test
    fun removingATrackPartCutsTheStretchMarkedOnTheTrimmedTrack() {
        record()
        showEditor()
        // Trimmed to recorded points 10–20, the cut's 20 % and 60 % marks fall on points 12 and 16; the points between go.
        compose.onNodeWithTag("trim-start").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.onNodeWithTag("cut-start").performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
        compose.onNodeWithTag("cut-end").performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        // Index 0 takes the first node with this text, in case several carry it.
        compose.onAllNodesWithText("Remove part")[0].performClick()
        awaitToast("Removed the selected track part.")
        compose.onNodeWithText("Save").performClick()
        awaitToast("Draft saved.")

        val edited = runBlocking { db.trackPointDao().getEditedPointsForTrip(TRIP) }
        // The saved edit is points 0–12 and 16–20, 18 in all: only 13–15 are removed, and the
        // points before the trim start stay.
        assertEquals((TRACK.subList(0, 13) + TRACK.subList(16, 21)).map { it.lat to it.lon }, edited.map { it.lat to it.lon })
        // The Tower POI at point 16, where the track goes on, moves with it onto the shortened timeline.
        assertEquals(TRACK[12].timestamp, runBlocking { db.poiDao().getEditedPOIsForTrip(TRIP) }.single { it.title == "Tower" }.timestamp)
    }

    @Test
    fun snapToRoadStoresTheMatchedPointsAndAPoiPhotoIsReplaced() {
        record()
        showEditor()
        compose.onNodeWithText("Snap to roads").performClick()
        awaitToast("Track snapped to roads.")

        changePoiPhotoAndSave()

        // The stand-in matched the wobbling track onto its straight line; the original keeps the wobble.
        val edited = runBlocking { db.trackPointDao().getEditedPointsForTrip(TRIP) }
        assertEquals(TRACK.size, edited.size)
        // 2e-6 degrees of latitude is about 0.2 m, far below the 0.0002 wobble of the odd points.
        assertTrue(edited.all { abs(it.lat - LAT) < 2e-6 })
        assertEquals(TRACK.map { it.lat }, runBlocking { db.trackPointDao().getOriginalPointsForTrip(TRIP) }.map { it.lat })
        // The edited POI has the new photo; the recorded one keeps its file.
        val editedPhoto = runBlocking { db.poiDao().getEditedPOIsForTrip(TRIP) }.first().photoUri!!
        // The edited POI points to a different, non-empty file, while the original row and
        // mill.webp both remain.
        assertNotEquals(mill.path, editedPhoto)
        assertTrue(File(editedPhoto).length() > 0)
        assertEquals(mill.path, runBlocking { db.poiDao().getOriginalPOIsForTrip(TRIP) }.first().photoUri)
        assertTrue(mill.exists())
    }

    @Test
    fun aPoiPhotoPickedWhileTheScreenIsRecreatedGoesToThePoiAndNotTheCover() {
        record()
        // StateRestorationTester saves and restores the composition's saved state, as happens when
        // the activity is recreated.
        val restoration = StateRestorationTester(compose)
        showEditor(restoration::setContent)
        // The restore runs after the picker has launched and before its result arrives, so the
        // pick's target must survive recreation.
        changePoiPhotoAndSave(whilePicking = restoration::emulateSavedInstanceStateRestore)
        assertNotEquals(mill.path, runBlocking { db.poiDao().getEditedPOIsForTrip(TRIP) }.first().photoUri)
        // A null cover shows the picked photo was not taken as the trip's cover.
        assertEquals(null, runBlocking { db.tripDao().getTripById(TRIP) }!!.coverPhotoUri)
    }

    @Test
    fun snapToRoadKeepsAPointAloneBetweenTwoGaps() {
        // Two-minute gaps before and after point 10 split the track there; the lone point stays in the snapped track.
        record(TRACK.mapIndexed { i, point -> point.copy(timestamp = point.timestamp + 120_000L * (i.coerceIn(9, 11) - 9)) })
        showEditor()
        compose.onNodeWithText("Snap to roads").performClick()
        awaitToast("Track snapped to roads.")
        compose.onNodeWithText("Save").performClick()
        awaitToast("Draft saved.")
        // All 21 points come back, the lone point 10 included.
        assertEquals(TRACK.size, runBlocking { db.trackPointDao().getEditedPointsForTrip(TRIP) }.size)
    }

    @Test
    fun publishGoesThroughTheQueueAndTheWorkerToTheFeed() {
        val walker = standIn.server.state.createAccount("walker@example.test", PASSWORD).apply { confirmedAt = Instant.now() }
        // getOrThrow fails the test at once if sign-in fails.
        runBlocking { AuthRepository().signIn(walker.email, PASSWORD).getOrThrow() }
        record()
        showEditor()
        compose.onNodeWithText("Publish").performClick()
        awaitToast("Trip queued for publishing.")

        // SUCCEEDED means the worker ran the upload to the end.
        assertEquals(WorkInfo.State.SUCCEEDED, runImmediateSync().state)

        // Reads the trip back from the server through the public detail endpoint.
        val published = runBlocking { createTripForFunServerTripDataSource()!!.getPublicTripDetail(TRIP) }
        val remote = (published as TripForFunApiResult.Success).data
        assertEquals("Mill loop" to walker.id, remote.title to remote.userId)
        assertEquals(listOf("Mill", "Bridge", "Tower"), remote.pois.sortedBy { it.orderIndex }.map { it.title })
        // Nothing was edited, so the server's renderable track must be all 21 recorded points.
        assertEquals(TRACK.map { it.lat to it.lon }, remote.renderableTrackPoints().map { it.lat to it.lon })
        val photoPath = remote.pois.first { it.title == "Mill" }.imageUrl!!.substringAfter("/public/trip-media/")
        assertNotNull(standIn.server.state.storedObject("trip-media", photoPath))
        assertEquals("synced", runBlocking { db.tripDao().getTripById(TRIP) }!!.syncState)
    }

    @Test
    fun aPublishWhoseCoverCannotBeReadKeepsTheTripsCover() {
        val walker = standIn.server.state.createAccount("walker@example.test", PASSWORD).apply { confirmedAt = Instant.now() }
        runBlocking { AuthRepository().signIn(walker.email, PASSWORD).getOrThrow() }
        record()
        // A path under filesDir that nothing writes, so no file can be read there.
        val cover = File(app.filesDir, "covers/away.jpg").path
        runBlocking { db.tripDao().updateTrip(db.tripDao().getTripById(TRIP)!!.copy(coverPhotoUri = cover)) }
        showEditor()
        compose.onNodeWithText("Publish").performClick()
        awaitToast("Trip queued for publishing.")

        runImmediateSync()
        val trip = runBlocking { db.tripDao().getTripById(TRIP) }!!
        // The trip still reaches synced, and coverPhotoUri keeps the unreadable path instead of
        // being cleared or replaced.
        assertEquals("synced" to cover, trip.syncState to trip.coverPhotoUri)
    }

    /** What a recording leaves: the trip (stopped for review), each fix and POI as an original and an editable row. */
    private fun record(track: List<GeoPoint> = TRACK) = runBlocking {
        // The trip starts at the first fix's timestamp.
        db.tripDao().insertTrip(Trip(tripId = TRIP, title = "Mill loop", startTime = track.first().timestamp))
        track.forEach { point ->
            for (original in listOf(true, false)) {
                db.trackPointDao().insertTrackPoint(TrackPoint(tripId = TRIP, lat = point.lat, lon = point.lon, timestamp = point.timestamp, isOriginal = original))
            }
        }
        // POIs at recorded points 2, 10 and 16 get order 0, 1 and 2.
        listOf(2 to "Mill", 10 to "Bridge", 16 to "Tower").forEachIndexed { order, (index, title) ->
            val at = track[index]
            // Both copies of a POI share one remoteId, computed from trip, position, time and
            // order.
            val remoteId = stableTripPoiRemoteId(TRIP, at.lat, at.lon, at.timestamp, order)
            db.poiDao().insertAll(listOf(true, false).map { original ->
                POI(
                    tripId = TRIP, lat = at.lat, lon = at.lon, type = "Vaizdas", note = "$title note", timestamp = at.timestamp,
                    orderIndex = order, isOriginal = original, remoteId = remoteId, title = title,
                    photoUri = mill.path.takeIf { order == 0 },
                )
            })
        }
        // Marks the trip pending review, ending at the last fix's time.
        db.tripDao().updateTrip(db.tripDao().getTripById(TRIP)!!.asPendingReview(track.last().timestamp))
    }

    /**
     * Takes the setContent to use, so the restoration test can pass StateRestorationTester's; a
     * shown POI photo means the editor has loaded the trip.
     */
    private fun showEditor(setContent: (@Composable () -> Unit) -> Unit = compose::setContent) {
        setContent { TripEditorScreen(trip = TRIP, onBack = {}, onOpenMap = {}) }
        awaitValue { compose.onAllNodesWithContentDescription("POI photo").fetchSemanticsNodes().firstOrNull() }
    }

    /** Picks a new photo for the first POI from the gallery ([whilePicking] runs while the picker is open) and saves. */
    private fun changePoiPhotoAndSave(whilePicking: () -> Unit = {}) {
        compose.onNodeWithText("Change photo").performClick()
        // Takes the gallery intent the editor launched, so its result can be delivered back.
        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        whilePicking()
        val picked = File(app.cacheDir, "picked.jpg").apply { writeImage(this) }
        // Returns the picked file's Uri with RESULT_OK, as a gallery would.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The picked photo is compressed into the app's photos before the editor takes it.
        awaitValue {
            // Two files in poi_photos means the compressed copy exists beside mill.webp, and Save
            // must also be enabled before it is clicked.
            Unit.takeIf { mill.parentFile!!.list()!!.size == 2 && SemanticsProperties.Disabled !in compose.onNodeWithText("Save").fetchSemanticsNode().config }
        }
        compose.onNodeWithText("Save").performClick()
        awaitToast("Draft saved.")
    }

    /** Lets the queued immediate sync run (constraints met) and waits until it has finished. */
    private fun runImmediateSync(): WorkInfo {
        val workManager = WorkManager.getInstance(app)
        // single() fails if publishing queued no immediate sync work or more than one.
        val work = workManager.getWorkInfosForUniqueWork("trip-sync-immediate").get().single()
        // Once the test driver marks the constraints as met, the synchronous executor runs the
        // work.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Waits for any finished state; callers check whether it succeeded.
        return awaitValue { workManager.getWorkInfoById(work.id).get()!!.takeIf { it.state.isFinished } }
    }

    /**
     * A 40×30 RGB JPEG, written both as the recorded POI photo and as the picked gallery image.
     */
    private fun writeImage(file: File) = ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)

    /**
     * Looks only at the newest toast, so an old toast with the same text still matches until
     * ShadowToast.reset().
     */
    private fun awaitToast(text: String) = awaitValue { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }

    private fun map(): MapLibreMap {
        // Depth-first search of the view tree for the first MapView.
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        var map: MapLibreMap? = null
        // getMapAsync delivers the map through its callback, so the looper idling inside
        // awaitValue lets that callback set map.
        awaitValue { find(compose.activity.window.decorView) }.getMapAsync { map = it }
        return awaitValue { map }
    }

    /** Lets the main looper (and what the stores posted to it) run until [value] gives something. */
    private fun <T : Any> awaitValue(value: () -> T?): T {
        // Up to 200 rounds: wait for Compose idle, check, advance the main looper's clock by 100
        // ms (20 s over all rounds), then sleep 20 ms so background threads can progress.
        repeat(200) {
            compose.waitForIdle()
            // The non-local return ends the wait as soon as a value appears.
            value()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return checkNotNull(value()) { "condition not reached" }
    }

    private companion object {
        const val TRIP = "trip-mill"
        const val PASSWORD = "Trail-mix-2024"
        /**
         * Latitude of the unwobbled track; the snapped points must lie within 2e-6 of it.
         */
        const val LAT = 54.70

        /** Eastward along one parallel, 5 s apart; every odd fix wobbles ~20 m north. */
        val TRACK = (0..20).map { i -> GeoPoint(LAT + if (i % 2 == 1) 0.0002 else 0.0, 25.0 + i * 0.001, 1_700_000_000_000L + i * 5_000L) }
    }
}
