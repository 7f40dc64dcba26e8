package com.example.tripforfun

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.example.tripforfun.standin.StandInServerRule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Plan tab driven through its view model's intents against the stand-in planning server. */
@RunWith(RobolectricTestRunner::class)
class TripArchitectPlanningTest {
    /**
     * Provides geocoding, suggestions and planning; its state can be set to make plan jobs fail.
     */
    @get:Rule val standIn = StandInServerRule()

    /**
     * Cleared in tearDown so the view model's onCleared runs.
     */
    private val viewModels = ViewModelStore()
    private val viewModel by lazy {
        // Created lazily, so this happens on first use inside a test.
        ViewModelProvider(viewModels, TripArchitectViewModel.Factory(RuntimeEnvironment.getApplication()))[TripArchitectViewModel::class.java]
    }

    @After
    fun tearDown() {
        // The view model is cleared before the database is closed and its INSTANCE reset.
        viewModels.clear()
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Idles the main looper before each check and sleeps 20 ms between checks for up to 20
     * seconds, then fails with the awaited name and the last state.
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

    /** Kaunas found by the geocoder becomes the start (picked on the map); Trakai, found the same way, the destination. */
    private fun searchedStartAndDestination() {
        // Searching waits until session restoring is done.
        awaitState("session restored") { !it.isRestoringSession }
        viewModel.updateDirectionArea("Kaunas")
        // The first search is only used to find Kaunas.
        viewModel.searchDestinationPlace()
        val kaunas = awaitState("Kaunas found") { it.selectedDestinationPlace?.name == "Kaunas" }.selectedDestinationPlace!!
        // Kaunas's point becomes the start through the map picker: open for START, preview the
        // point, confirm.
        viewModel.openMapPicker(TripArchitectMapPickTarget.START)
        viewModel.previewMapPoint(kaunas.point.lat, kaunas.point.lon)
        viewModel.confirmMapPoint()
        viewModel.updateDirectionArea("Trakai")
        // The second search makes Trakai the destination.
        viewModel.searchDestinationPlace()
        // Both must hold: Trakai selected and a map start point set.
        awaitState("Trakai chosen") { it.selectedDestinationPlace?.name == "Trakai" && it.mapStartPoint != null }
    }

    @Test
    fun drivePlanBetweenSearchedPlacesGetsServerCandidatesAndARoutePreviewThatRerollsToOtherVariants() {
        searchedStartAndDestination()
        // Planning runs asynchronously and fills candidates and route preview variants.
        viewModel.startPlanning()
        val planned = awaitState("candidates and preview") {
            it.candidatePlans.isNotEmpty() && !it.isGeneratingCandidates && it.routePreviewVariants.isNotEmpty()
        }
        // The workspace is on the PLAN tab once candidates exist.
        assertEquals(TripArchitectWorkspaceTab.PLAN, planned.workspaceTab)
        // Every candidate id begins with "server-", so all come from the server.
        assertTrue(planned.candidatePlans.all { it.candidateId.startsWith("server-") })
        // Kaunas to Trakai is about 65 km in a straight line; the direct candidate follows it.
        val direct = planned.candidatePlans.first().estimatedDistanceMeters!!
        // The first candidate's distance must lie between 60 and 75 km.
        assertTrue("direct distance $direct", direct in 60_000.0..75_000.0)
        // The preview starts at the chosen start point, to within 1e-5 degrees.
        assertEquals(planned.mapStartPoint!!.lat, planned.routePreviewPoints.first().lat, 1e-5)

        val before = planned.routePreviewVariants
        // A reroll counts as done only when the variant ids differ from the earlier ones.
        viewModel.rerollRoutePreviewVariants()
        val rerolled = awaitState("rerolled variants") {
            it.routePreviewVariants.isNotEmpty() && it.routePreviewVariants.map { v -> v.variantId } != before.map { v -> v.variantId }
        }
        // The reroll count goes from zero to 1 and the first variant's points change.
        assertEquals(1, rerolled.routePreviewRerollCount)
        assertNotEquals(before.first().points, rerolled.routePreviewVariants.first().points)
    }

    @Test
    fun aBasketPlaceJoinsTheWaypointsAndTheSavedDraftReopensWithIt() {
        searchedStartAndDestination()
        // Suggestions are fetched for the chosen trip.
        viewModel.refreshHomeSuggestions()
        val castle = awaitState("places near Trakai") { state -> state.homeSuggestions.any { it.title == "Trakai Island Castle" } }
            .homeSuggestions.first { it.title == "Trakai Island Castle" }
        viewModel.addHomeSuggestionToPlan(castle.suggestionId)
        // The add is done once the basket is non-empty and the castle no longer shows as being
        // added.
        val added = awaitState("castle in the basket") { it.basketItems.isNotEmpty() && castle.suggestionId !in it.addingSuggestionIds }
        val waypoints = added.routePreviewWaypoints()
        // Three waypoints: start, the castle in the middle, destination.
        assertEquals(3, waypoints.size)
        assertEquals(castle.point!!.lat, waypoints[1].lat, 1e-9)

        // Confirming saves the draft and sets confirmedRequest.
        viewModel.confirmDraft()
        val saved = awaitState("draft saved") { it.confirmedRequest != null && !it.isSavingDraft }
        val sessionId = saved.activeSessionId!!
        viewModel.saveActiveDraftAndStartNew()
        // The new draft begins only after the saved one is listed among savedDrafts.
        awaitState("new draft") { it.activeSessionId == null && it.savedDrafts.any { d -> d.sessionId == sessionId } && !it.isSavingDraft }

        viewModel.openSavedDraft(sessionId)
        // Reopening is done when the session is active again and restoring has finished.
        val reopened = awaitState("draft reopened") { it.activeSessionId == sessionId && !it.isRestoringSession }
        assertEquals(listOf("Trakai Island Castle"), reopened.basketItems.map { it.metadataSummary.title })
        // The reopened draft keeps its basket place and its destination, and reports PlanRestored.
        assertEquals(saved.confirmedRequest!!.toLocation, reopened.mapDestinationPoint)
        assertEquals(TripArchitectMessage.PlanRestored, reopened.sessionMessage)
    }

    @Test
    fun aPlanWithoutDestinationShowsThePlannersIssueAndAFinishedJobWithoutItsResultFailsAtOnce() {
        awaitState("session restored") { !it.isRestoringSession }
        // Only a start is set, with no destination or direction.
        viewModel.updateStartLat("54.8985")
        viewModel.updateStartLon("23.9036")
        viewModel.startPlanning()
        val refused = awaitState("issue shown") { it.sessionError != null }
        // The planner refuses with MissingDestinationOrDirection, and no candidates or session are
        // made.
        assertEquals(TripArchitectMessage.MissingDestinationOrDirection, refused.sessionError)
        assertTrue(refused.candidatePlans.isEmpty() && refused.activeSessionId == null)

        // From now on the server's plan jobs finish without a result.
        standIn.server.state.planJobResultsExpired = true
        viewModel.updateDestinationLat("54.6379")
        viewModel.updateDestinationLon("24.9347")
        // With a destination added, planning runs but fails at once with
        // CandidateGenerationFailed.
        viewModel.startPlanning()
        val failed = awaitState("planning failed") { it.candidateError != null }
        assertEquals(TripArchitectMessage.CandidateGenerationFailed, failed.candidateError)
    }
}
