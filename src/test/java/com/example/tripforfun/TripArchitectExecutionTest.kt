package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.tripforfun.standin.StandInServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Running a planned trip from the Plan tab's view model against the stand-in execution and routing server. */
@RunWith(RobolectricTestRunner::class)
class TripArchitectExecutionTest {
    /**
     * Provides the execution and routing endpoints the view model calls.
     */
    @get:Rule val standIn = StandInServerRule()

    /**
     * Read again on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A store owned by the test so tearDown can clear it, which clears the view model.
     */
    private val viewModels = ViewModelStore()
    /**
     * lazy defers creation to the first use inside a test; the rule has started the server by
     * then, but not when the test instance is built.
     */
    private val viewModel by lazy {
        ViewModelProvider(viewModels, TripArchitectViewModel.Factory(app))[TripArchitectViewModel::class.java]
    }
    /**
     * Loads anew from storage on each read, so every assertion sees what is persisted at that
     * moment; null means no active plan is stored.
     */
    private val persisted get() = TripArchitectExecutionPersistence(app).load()

    @After
    fun tearDown() {
        // View models are cleared before the database is closed and its INSTANCE reset.
        viewModels.clear()
        AppDatabase.getInstance(app).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Idles the main looper, then tests the condition, then sleeps 20 ms, for up to 20 seconds. It
     * returns the matching state, and the timeout error names what was awaited and dumps the last
     * state.
     */
    private fun awaitState(what: String, condition: (TripArchitectUiState) -> Boolean): TripArchitectUiState {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition(viewModel.state)) return viewModel.state
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; state: ${viewModel.state}")
    }

    /** What the home tab's active-plan panel shows: a fresh live map observing, as the home tab does. */
    private fun homeActivePlan(): TripLiveMapUiState {
        // Its own throwaway store; the model is stopped by stopObserving, not cleared.
        val home = ViewModelProvider(ViewModelStore(), TripLiveMapViewModel.Factory(app))[TripLiveMapViewModel::class.java]
        // No current trip and no location permission, as on a plain home tab.
        home.observe(currentTripId = null, hasLocationPermission = false)
        val deadline = System.currentTimeMillis() + 10_000
        // Stops once a plan title shows or after 10 seconds; on timeout the state still lacks a
        // title and the caller's assertions fail.
        while (System.currentTimeMillis() < deadline && home.state.activePlanTitle == null) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return home.state.also { home.stopObserving() }
    }

    /** Kaunas to Trakai by coordinates. */
    private fun kaunasToTrakai() {
        // Coordinates are typed only after session restoring has finished.
        awaitState("session restored") { !it.isRestoringSession }
        viewModel.updateStartLat("54.8985")
        viewModel.updateStartLon("23.9036")
        viewModel.updateDestinationLat("54.6379")
        viewModel.updateDestinationLon("24.9347")
    }

    /** Kaunas to Trakai by way of the castle, over two days (one night, the default), running. */
    private fun runningTwoDayPlan(): TripArchitectUiState {
        // Sets the start and destination coordinates.
        kaunasToTrakai()
        viewModel.refreshHomeSuggestions()
        // Suggestions arrive asynchronously; the castle is taken from the state that first lists
        // it.
        val castle = awaitState("places near Trakai") { state -> state.homeSuggestions.any { it.title == "Trakai Island Castle" } }
            .homeSuggestions.first { it.title == "Trakai Island Castle" }
        viewModel.addHomeSuggestionToPlan(castle.suggestionId)
        // The add is done once the basket has an item and the castle's id has left
        // addingSuggestionIds.
        awaitState("castle in the basket") { it.basketItems.isNotEmpty() && castle.suggestionId !in it.addingSuggestionIds }
        viewModel.startPlanning()
        // Planning is done when a primary candidate exists and generation has stopped.
        awaitState("candidates") { it.primaryCandidate() != null && !it.isGeneratingCandidates }
        viewModel.startExecution()
        // Returns the state once a session exists and no execution update is in flight.
        return awaitState("execution started") { it.executionSession != null && !it.isUpdatingExecution }
    }

    @Test
    fun aStartedPlanIsPersistedAsTheActivePlanUntilStopped() {
        val started = runningTwoDayPlan()
        val execution = started.executionSession!!
        // Starting reports TripGuideStarted and runs the primary candidate.
        assertEquals(TripArchitectMessage.TripGuideStarted, started.candidateMessage)
        assertEquals(started.primaryCandidate()!!.candidateId, execution.candidateId)
        // Two stages, one for each day of the two-day plan.
        assertEquals(2, execution.candidate.stages.size)
        // The persisted session equals the one in the UI state.
        assertEquals(execution, persisted)
        val panel = homeActivePlan()
        // The home panel shows the running plan's title and its first stage.
        assertEquals(execution.candidate.title, panel.activePlanTitle)
        assertEquals(execution.candidate.stages[0].title, panel.activePlanStageTitle)

        viewModel.stopExecution()
        // Stopping clears the session in the UI and removes it from storage.
        val stopped = awaitState("execution stopped") { it.executionSession == null && !it.isUpdatingExecution }
        assertEquals(TripArchitectMessage.TripGuideStopped, stopped.candidateMessage)
        assertNull(persisted)
    }

    @Test
    fun completingADayAdvancesThePlanAndItsStopsMoveOnlyToDaysNotDone() {
        val started = runningTwoDayPlan()
        // single() requires day 0 to hold exactly one stop zone: the castle's.
        val zoneId = started.executionSession!!.candidate.stages[0].stopZoneIds.single()
        viewModel.completeExecutionStage(0)
        // Completing day 0 makes day 1 the active stage.
        val advanced = awaitState("day completed") { it.executionSession?.activeStageIndex == 1 && !it.isUpdatingExecution }
        assertEquals(TripArchitectMessage.DayStageCompleted, advanced.candidateMessage)
        // The new active stage index is also persisted.
        assertEquals(1, persisted!!.activeStageIndex)

        // Moving the stop to the completed day 0 is refused with ScheduleRepairFailed.
        viewModel.applyScheduleRepair(zoneId, 0)
        assertEquals(TripArchitectMessage.ScheduleRepairFailed, awaitState("repair refused") { it.candidateError != null }.candidateError)
        // Moving it to day 1, which is not done, is applied.
        viewModel.applyScheduleRepair(zoneId, 1)
        val repaired = awaitState("repair applied") { it.candidateMessage == TripArchitectMessage.ScheduleRepairApplied }
        // After the move, day 0 has no stops and day 1 has the zone.
        assertEquals(listOf(emptyList(), listOf(zoneId)), repaired.primaryCandidate()!!.stages.map { it.stopZoneIds })
        assertEquals(listOf(zoneId), persisted!!.candidate.stages[1].stopZoneIds)
    }

    @Test
    fun continuingFromTheCurrentPositionOrReroutingALegChangesThatLegOnlyAndTheRunningPlanKeepsIt() {
        // The legs before replanning.
        val before = runningTwoDayPlan().primaryCandidate()!!.legs
        // On the way, near Rumšiškės.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 54.866; longitude = 24.205; time = System.currentTimeMillis() })
        // Replans from the simulated position and reports ActiveDayRecalculated.
        viewModel.continueExecutionFromCurrentLocation()
        val continued = awaitState("replanned") { it.candidateMessage == TripArchitectMessage.ActiveDayRecalculated }.primaryCandidate()!!.legs
        // The first leg now starts at the simulated latitude, keeps its end and is shorter.
        assertEquals(54.866, continued[0].from.lat, 1e-9)
        assertEquals(before[0].to, continued[0].to)
        assertTrue(continued[0].estimatedDistanceMeters!! < before[0].estimatedDistanceMeters!!)
        // The second leg is unchanged.
        assertEquals(before[1], continued[1])
        // The persisted candidate has the same replanned legs.
        assertEquals(continued, persisted!!.candidate.toCandidatePlan().legs)

        // Rerouting the second leg reports SelectedLegUpdated.
        viewModel.rerouteCandidateLeg(before[1].legId)
        val rerouted = awaitState("leg rerouted") { it.candidateMessage == TripArchitectMessage.SelectedLegUpdated }.primaryCandidate()!!.legs
        assertEquals(continued[0], rerouted[0])
        // The rerouted leg keeps its endpoints but has a different shape; the first leg is
        // untouched.
        assertEquals(before[1].from to before[1].to, rerouted[1].from to rerouted[1].to)
        assertNotEquals(before[1].shapePoints, rerouted[1].shapePoints)
        // The rerouted legs are persisted too.
        assertEquals(rerouted, persisted!!.candidate.toCandidatePlan().legs)
        // The server's execution has it too: a rebalance answers with the rerouted leg.
        viewModel.applyScheduleRepair(persisted!!.candidate.stages[0].stopZoneIds.single(), 1)
        // The rebalance answer carries the rerouted legs, so the server kept the reroute.
        assertEquals(rerouted, awaitState("rebalanced") { it.candidateMessage == TripArchitectMessage.ScheduleRepairApplied }.primaryCandidate()!!.legs)
    }

    @Test
    fun aSavedPlansNavigateStartsItOnTheServerAndDeletingAnotherDraftKeepsItRunning() {
        // No basket place here: the draft plans straight from start to destination.
        kaunasToTrakai()
        viewModel.startPlanning()
        // The id of the session whose candidates were just made.
        val sessionId = awaitState("candidates") { it.primaryCandidate() != null && !it.isGeneratingCandidates }.activeSessionId!!
        // Navigating the saved draft starts its plan on the server.
        viewModel.navigateSavedDraft(sessionId)
        awaitState("started") { it.executionSession != null }
        viewModel.completeExecutionStage(0)
        // The wait also stops on an error, so a failed completion fails the assertion with the
        // state, not a timeout.
        assertEquals(TripArchitectMessage.DayStageCompleted, awaitState("day progress") { it.candidateMessage == TripArchitectMessage.DayStageCompleted || it.candidateError != null }.candidateMessage)

        // The running draft is saved and a blank one begins.
        viewModel.saveActiveDraftAndStartNew()
        awaitState("new draft") { it.activeSessionId == null && !it.isSavingDraft }
        kaunasToTrakai()
        // A second draft is confirmed and then deleted while it is the active one.
        viewModel.confirmDraft()
        awaitState("another draft") { it.activeSessionId != null && !it.isSavingDraft }
        viewModel.deleteActiveDraft()
        awaitState("deleted") { it.sessionMessage == TripArchitectMessage.DraftDeleted }
        // The running plan is still the first session's.
        assertEquals(sessionId, persisted!!.sessionId)
    }

    @Test
    fun startingASavedDraftWithoutAPlanShowsTheAppsMessage() {
        kaunasToTrakai()
        viewModel.confirmDraft()
        // A confirmed draft with no planning run has no candidates.
        val draft = awaitState("draft saved") { it.confirmedRequest != null && !it.isSavingDraft }
        viewModel.navigateSavedDraft(draft.activeSessionId!!)
        val refused = awaitState("start refused") { it.sessionError != null }
        // Starting it is refused with SavedPlanStartFailed.
        assertEquals(TripArchitectMessage.SavedPlanStartFailed, refused.sessionError)
        assertNull(refused.executionSession)
        // No session is started or persisted.
        assertNull(persisted)
    }
}
