package com.example.tripforfun

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.tripforfun.standin.StandInServerRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Plan tab's screen against the stand-in server, starting at the device's location. */
@RunWith(RobolectricTestRunner::class)
class TripArchitectScreenTest {
    /**
     * Order 0 makes this the outer rule, so the server is set up before the activity is launched
     * and torn down after it is finished.
     */
    @get:Rule(order = 0) val standIn = StandInServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Closes the shared database, then sets its private static INSTANCE field to null through
     * reflection so no later test reaches this closed instance through that field.
     */
    @After
    fun closeDatabase() {
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Grants fine location and pushes one GPS fix through the shadow LocationManager, stamped with
     * the current wall-clock time; it runs before setContent so the permission is already granted
     * when the screen starts.
     */
    private fun atKaunas() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 54.8985
            longitude = 23.9036
            time = System.currentTimeMillis()
        })
    }

    /**
     * Waits up to 20 s for any node whose text contains [text], so a message or result embedded in
     * a longer label still counts.
     */
    private fun awaitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun planningWithoutDestinationShowsThePlannersIssueUntilDismissedAndASearchedDestinationIsSelected() {
        atKaunas()
        val context = RuntimeEnvironment.getApplication()
        compose.setContent { TripArchitectScreen() }
        // performScrollTo brings the button into the visible part of the screen before clicking.
        compose.onNodeWithText(context.getString(R.string.architect_create_plan)).performScrollTo().performClick()
        val issue = context.getString(R.string.architect_issue_missing_destination_or_direction)
        awaitText(issue)
        compose.onNodeWithText(context.getString(R.string.architect_ok)).performScrollTo().performClick()
        // Absence is checked with the exact-text query, because awaitText can only wait for text
        // to appear.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(issue).fetchSemanticsNodes().isEmpty() }

        // A too-short search's message stands without an OK that wouldn't dismiss it; the next search clears it, OK the rest.
        compose.onNodeWithTag("architect-destination-query").performTextInput("K")
        compose.onNodeWithText(context.getString(R.string.architect_find)).performClick()
        awaitText(context.getString(R.string.architect_msg_destination_search_too_short))
        compose.onAllNodesWithText(context.getString(R.string.architect_ok)).assertCountEquals(0)
        compose.onNodeWithTag("architect-destination-query").performTextReplacement("Trakai")
        compose.onNodeWithText(context.getString(R.string.architect_find)).performClick()
        awaitText("Trakai, Lithuania")
        // The successful search must replace the too-short message, not add to it.
        compose.onAllNodesWithText(context.getString(R.string.architect_msg_destination_search_too_short)).assertCountEquals(0)
        compose.onNodeWithText(context.getString(R.string.architect_ok)).performScrollTo().performClick()
        // No node tagged architect-message left means OK also dismissed the message that came with
        // the search result.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("architect-message").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aWalkOnlyPlanFromTypedBaseCoordinatesNeedsNoDestination() {
        val context = RuntimeEnvironment.getApplication()
        compose.setContent { TripArchitectScreen() }
        compose.onNodeWithText(context.getString(R.string.architect_mode_walk)).performClick()
        awaitText(context.getString(R.string.architect_pick_base))
        // onNode requires exactly one match, so this fails if the screen ever shows more than one
        // toggleable node.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // Index 0 is the first Coordinates option, the base picker's; the draft test below uses
        // index 1.
        compose.onAllNodesWithText(context.getString(R.string.architect_coordinates))[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Lat").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Lat").performTextInput("54.6522")
        compose.onNodeWithText("Lon").performTextInput("24.9336")
        // The criteria's "Walk" chip opens the walk limits.
        compose.onNodeWithText(context.getString(R.string.architect_criteria_title)).performScrollTo().performClick()
        // The dialog-ancestor matcher picks the chip inside the criteria dialog over any node with
        // the same text outside it.
        compose.onNode(hasText(context.getString(R.string.architect_criteria_anchor_walk)) and hasAnyAncestor(isDialog())).performClick()
        // Fields are found by their placeholder text; replacement clears any existing value before
        // writing the new one.
        compose.onNodeWithText("Walking limit: … min").performTextReplacement("30")
        compose.onNodeWithText("Walking radius: … m").performTextReplacement("800")
        compose.onNodeWithText(context.getString(R.string.architect_apply)).performScrollTo().performClick()
        // The TripArchitectViewModel scoped to the test activity; the wait below passes only if
        // Apply wrote both limits into this instance.
        val plan = ViewModelProvider(compose.activity)[TripArchitectViewModel::class.java]
        compose.waitUntil(5_000) { plan.state.maxWalkMinutesInput == "30" && plan.state.walkRadiusMetersInput == "800" }
        compose.onNodeWithText(context.getString(R.string.architect_create_plan)).performScrollTo().performClick()
        // Any node tagged architect-candidate means the planner returned at least one candidate
        // with no destination set.
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("architect-candidate").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDraftToTypedCoordinatesIsConfirmedWithNearbyIdeasAndTheTappedVariantIsTheActiveOne() {
        atKaunas()
        val context = RuntimeEnvironment.getApplication()
        compose.setContent { TripArchitectScreen() }
        // 999.6 m south of Trakai Island Castle (54.6522, 24.9336): its card reads 1 km.
        compose.onAllNodesWithText(context.getString(R.string.architect_coordinates))[1].performScrollTo().performClick()
        compose.onNodeWithText("Lat").performTextInput("54.64321")
        compose.onNodeWithText("Lon").performTextInput("24.9336")
        // Refresh loads nearby ideas around the typed point; the card for the castle is then
        // expected at 1 km.
        compose.onNodeWithText(context.getString(R.string.common_refresh)).performScrollTo().performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("1 km").fetchSemanticsNodes().isNotEmpty() }

        // Saves the request as a draft and waits for the saved message before going on to the map.
        compose.onNodeWithText(context.getString(R.string.architect_save_request_draft)).performScrollTo().performClick()
        awaitText(context.getString(R.string.architect_msg_request_draft_saved))

        compose.onNodeWithText(context.getString(R.string.architect_map)).performScrollTo().performClick()
        awaitText("Variant 2")
        // substring = true because the variant's row text holds more than its label.
        compose.onNodeWithText("Variant 2", substring = true).performScrollTo().performClick()
        val plan = ViewModelProvider(compose.activity)[TripArchitectViewModel::class.java]
        // Checks the view model rather than the UI: the tap must have made Variant 2 the active
        // route preview.
        compose.waitUntil(5_000) { plan.state.activeRoutePreviewVariant?.label == "Variant 2" }
    }
}
