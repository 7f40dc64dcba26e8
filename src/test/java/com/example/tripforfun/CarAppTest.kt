/*
 * Runs TripForFunCarAppService's session and first screen in the androidx car testing host, with
 * native graphics so the map draws into a real bitmap. openCarApp creates the session, resumes it
 * and its one pushed screen, then passes the screen's surface callback a Surface that draws into
 * the 800×480 frame; template() idles the main looper, invalidates the screen and reads the last
 * template the host received. Tests click template actions, tap map points, and check service
 * intents, the database and TestNavigationManager's counters. After each test the screen is
 * destroyed and the AppDatabase singleton is closed and cleared.
 */
package com.example.tripforfun

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.Surface
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.testing.navigation.TestNavigationManager
import androidx.car.app.versioning.CarAppApiLevels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.tripforfun.standin.StandInServerRule
import com.example.tripforfun.standin.standInTileColor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Android Auto: the car app service's session and screen in the fake car host, drawing on a surface. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarAppTest {
    @get:Rule val standIn = StandInServerRule()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * lazy, so each test instance builds one car context and every car service is read from it.
     */
    private val car by lazy {
        // The host's handshake tells the app its car API level.
        TestCarContext.createCarContext(app).apply { updateHandshakeInfo(HandshakeInfo("car.host", CarAppApiLevels.getLatest())) }
    }
    /**
     * Shared by the surface and the tile test, which reads its pixels to see what was drawn.
     */
    private val frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
    /**
     * Set by openCarApp; close assumes every test has opened the car app.
     */
    private lateinit var screenController: ScreenController

    @After
    fun close() {
        screenController.moveToState(Lifecycle.State.DESTROYED)
        AppDatabase.getInstance(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Opens the car app as the host does: service → session → its first screen, resumed, with a surface. */
    private fun openCarApp(): Template {
        val session = Robolectric.setupService(TripForFunCarAppService::class.java).onCreateSession()
        SessionController(session, car, Intent()).moveToState(Lifecycle.State.RESUMED)
        // single() requires the session to have pushed exactly one screen.
        screenController = ScreenController(car.getCarService(TestScreenManager::class.java).screensPushed.single())
            .moveToState(Lifecycle.State.RESUMED)
        car.getCarService(TestAppManager::class.java).surfaceCallback!!
            .onSurfaceAvailable(SurfaceContainer(BitmapSurface(frame), WIDTH, HEIGHT, 160))
        return template()
    }

    private fun template(): Template {
        idle()
        // Invalidating makes the screen hand the host a fresh template; each entry of
        // templatesReturned pairs a screen with its template.
        screenController.screen.invalidate()
        return car.getCarService(TestAppManager::class.java).templatesReturned.last().second
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(what: String, condition: () -> Boolean) {
        // 15-second deadline; idleFor moves the looper clock 40 ms, so delayed tasks can fire.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40))
        }
    }

    private fun locatedAt(lat: Double, lon: Double) {
        // Grants fine location, then feeds one GPS fix at the given point to the shadow
        // LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
        )
        idle()
    }

    /** Taps the car map's overlay button at [x], [y] (first revealing the overlays, as a driver's tap does). */
    private fun tapMap(x: Float, y: Float) {
        val map = car.getCarService(TestAppManager::class.java).surfaceCallback!!
        // The first tap, at bottom centre (400, 479), only reveals the overlays.
        map.onClick(WIDTH / 2f, HEIGHT - 1f)
        idle()
        map.onClick(x, y)
        idle()
    }

    /**
     * Sends the click with a done callback that does nothing.
     */
    private fun Action.click() = onClickDelegate!!.sendClick(object : OnDoneCallback {})

    private val navigation get() = car.getCarService(TestNavigationManager::class.java)

    @Test
    fun theCarOpensOnTheNavigationTemplateWhoseActionStripOpensTheInfoPane() {
        val template = openCarApp() as NavigationTemplate
        template.actionStrip!!.actions.single().click()
        val pane = (template() as MapTemplate).pane!!
        assertEquals(app.getString(R.string.car_plan_not_found_title), pane.rows[0].title.toString())
        // With no plan, navigation has not started.
        assertEquals(0, navigation.navigationStartedCount)
    }

    @Test
    fun thePersistedActivePlanIsShownStoppedAndResumed() {
        val persistence = TripArchitectExecutionPersistence(app)
        // Saved before the car app opens, so the plan is there at start.
        persistence.save(kaunasToTrakaiExecution())
        val map = openCarApp() as NavigationTemplate
        assertEquals(1, navigation.navigationStartedCount)

        map.actionStrip!!.actions.single().click()
        val pane = (template() as MapTemplate).pane!!
        assertEquals("Kaunas to Trakai", pane.rows[0].title.toString())
        assertEquals("Day 1: Kaunas - Trakai", pane.rows[0].texts[0].toString())
        pane.actions.first { it.title.toString() == app.getString(R.string.car_stop_plan) }.click()
        assertNull(persistence.load())
        // Stopping clears the saved plan and ends navigation once.
        assertEquals(1, navigation.navigationEndedCount)

        (template() as NavigationTemplate).actionStrip!!.actions.single().click()
        (template() as MapTemplate).pane!!.actions.first { it.title.toString() == app.getString(R.string.car_resume_last) }.click()
        // Resuming saves the same plan again.
        assertEquals("Kaunas to Trakai", persistence.load()!!.candidate.title)
        template()
        // Resuming starts navigation a second time.
        assertEquals(2, navigation.navigationStartedCount)
    }

    /** Waits for the app to start (or stop) the LocationService, through the recorded service intents. */
    private fun awaitLocationService(what: String, next: () -> Intent?): Intent {
        var intent: Intent? = null
        await(what) {
            // generateSequence drains recorded intents until next returns null and keeps the first
            // one aimed at LocationService; other intents are used up along the way.
            intent = generateSequence(next).firstOrNull { it.component?.className == LocationService::class.java.name }
            intent != null
        }
        return intent!!
    }

    @Test
    fun recordingStartsFromTheCarMapAndStopsAgain() {
        locatedAt(54.6450, 24.9340)
        openCarApp()
        val trips = AppDatabase.getInstance(app).tripDao()
        tapMap(RECORD_X, BUTTON_Y)
        // The service intent carries the recorded trip's id under trip_id.
        val tripId = awaitLocationService("the recorder started") { shadowOf(app).nextStartedService }.getStringExtra("trip_id")
        assertEquals("active", runBlocking { trips.getTripById(tripId!!) }!!.status)

        tapMap(RECORD_X, BUTTON_Y)
        awaitLocationService("the recorder stopped") { shadowOf(app).nextStoppedService }
        val trip = runBlocking { trips.getAllTrips() }.single()
        // Stopping must leave that same trip, and only it, as pending review.
        assertEquals(tripId to TripStatus.PENDING_REVIEW, trip.tripId to trip.status)
    }

    @Test
    fun aQuickPoiWithoutARecordingIsSavedAsAnAndroidAutoDraftPlace() {
        locatedAt(54.6450, 24.9340)
        openCarApp()
        tapMap(POI_X, BUTTON_Y)
        val places = MyPlacesRepository(app)
        await("the draft place") { runBlocking { places.getAll() }.isNotEmpty() }
        val place = runBlocking { places.getAll() }.single()
        assertEquals("Android Auto", place.title)
        // Compared within 1e-6 degrees.
        assertEquals(54.6450, place.lat, 1e-6)
    }

    @Test
    fun theCarMapDrawsStandInTilesAndNearbyPoisAroundTheCar() {
        locatedAt(54.6450, 24.9340)
        openCarApp()
        val poiMarker = Color.rgb(255, 152, 0)
        fun tilesAndPoisDrawn(): Boolean {
            val tileColors = standIn.server.state.tiles.requested().map { tile ->
                val (z, x, y) = tile.split('/').map(String::toInt)
                // Each requested tile is "z/x/y"; its colour is ORed with 0xFF000000 to make it
                // opaque, as the bitmap's pixels are.
                standInTileColor(z, x, y) or 0xFF000000.toInt()
            }.toSet()
            val pixels = IntArray(WIDTH * HEIGHT).also { frame.getPixels(it, 0, WIDTH, 0, 0, WIDTH, HEIGHT) }
            // More than half of the 384,000 pixels must be tile colours, and at least one must be
            // the POI marker's orange.
            return pixels.count { it in tileColors } > pixels.size / 2 && pixels.any { it == poiMarker }
        }
        await("stand-in tiles and POI markers on the surface") { tilesAndPoisDrawn() }
        // Every tile requested is at zoom 12.
        assertTrue(standIn.server.state.tiles.requested().all { it.startsWith("12/") })
        // Once the overlays have hidden (10 s), frames still draw the tiles opaque, whatever alpha the
        // attribution's text left on the shared paint in the frame before.
        Thread.sleep(10_100)
        // Two stable-area changes draw two frames, so the second follows a frame that drew after
        // the overlays hid.
        repeat(2) {
            car.getCarService(TestAppManager::class.java).surfaceCallback!!.onStableAreaChanged(Rect(0, 0, WIDTH, HEIGHT))
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40))
        }
        assertTrue(tilesAndPoisDrawn())
    }

    @Test
    fun aLegReroutedOnThePhonesRunningPlanIsTheRouteTheCarShows() {
        val store = ViewModelStore()
        // The plan's view model comes from its own Factory, on a store this test owns and clears.
        val plan = ViewModelProvider(store, TripArchitectViewModel.Factory(app))[TripArchitectViewModel::class.java]
        await("session restored") { !plan.state.isRestoringSession }
        // The same Kaunas start and Trakai destination as kaunasToTrakaiExecution.
        plan.updateStartLat("54.8985"); plan.updateStartLon("23.9036"); plan.updateDestinationLat("54.6379"); plan.updateDestinationLon("24.9347")
        plan.startPlanning()
        await("candidates") { plan.state.primaryCandidate() != null && !plan.state.isGeneratingCandidates }
        plan.startExecution()
        await("started") { plan.state.executionSession != null && !plan.state.isUpdatingExecution }
        // Reroutes the primary candidate's last leg.
        plan.rerouteCandidateLeg(plan.state.primaryCandidate()!!.legs.last().legId)
        await("rerouted") { plan.state.candidateMessage == TripArchitectMessage.SelectedLegUpdated }
        // The rerouted route the car must match.
        val route = plan.state.primaryCandidate()!!.routePreviewPoints()
        // Clears the view model before the car opens, so the car's route cannot come from this
        // live view model.
        store.clear()

        (openCarApp() as NavigationTemplate).actionStrip!!.actions.single().click()
        // The pane's second row carries the route's figures.
        val routeRow = (template() as MapTemplate).pane!!.rows[1]
        // The expected text is built from the rerouted route's total distance and its point count.
        assertEquals(app.getString(R.string.car_route_points, formatCarDistance(MapProcessing.totalDistance(route)), route.size), routeRow.texts[0].toString())
    }

    /** The host's car surface, drawing into a bitmap instead of onto the car's screen. */
    private class BitmapSurface(private val bitmap: Bitmap) : Surface() {
        override fun isValid() = true
        override fun lockCanvas(inOutDirty: Rect?) = Canvas(bitmap)
        /**
         * Posting has nothing to do, since the drawing is already in the bitmap.
         */
        override fun unlockCanvasAndPost(canvas: Canvas) = Unit
        override fun release() = Unit
    }

    private companion object {
        const val WIDTH = 800
        const val HEIGHT = 480
        // The record and quick-POI buttons stand left of the host's info button, top right.
        const val RECORD_X = WIDTH - 276f
        const val POI_X = WIDTH - 154f
        const val BUTTON_Y = 54f

        /**
         * A plan of two drive legs through Rumšiškės, both in a single day's stage.
         */
        fun kaunasToTrakaiExecution(): RouteExecutionSessionDto {
            val kaunas = GeoPoint(54.8985, 23.9036)
            val rumsiskes = GeoPoint(54.8660, 24.2050)
            val trakai = GeoPoint(54.6379, 24.9347)
            val candidate = PlanDraftCandidateDto(
                candidateId = "c1",
                title = "Kaunas to Trakai",
                legs = listOf(PlanDraftDriveLegDto("l1", kaunas, rumsiskes), PlanDraftDriveLegDto("l2", rumsiskes, trakai)),
                stages = listOf(JourneyStage("s1", 0, "Day 1: Kaunas - Trakai", listOf("l1", "l2"), start = kaunas, end = trakai)),
            )
            return RouteExecutionSessionDto("e1", "session-1", "c1", candidate)
        }
    }
}
