/*
 * Launches MainActivity under Robolectric on a 411×891 dp screen and drives the real Compose UI
 * through sign-in, the dock's tabs, overlays, password reset and language switching, with accounts
 * and trips kept in standIn.server. The server rule has order 0, so it starts before the compose
 * rule and stops after it. Accounts are confirmed and carry a display name; some tests sign in
 * through AuthRepository before start so the app opens with a session, others sign in on screen.
 * After each test the activity closes, the session ends and the AppDatabase singleton is closed
 * and cleared, so the next test builds a new database.
 */
package com.example.tripforfun

import android.app.LocaleManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tripforfun.standin.StandInAccount
import com.example.tripforfun.standin.StandInServerRule
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's start (§1): MainActivity under TripForFunApp, the sign-in gate, the shell's dock and overlays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @get:Rule(order = 0) val standIn = StandInServerRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so each access reads the application Robolectric set up for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val auth by lazy { AuthRepository() }
    /**
     * Set only by start; it stays null in tests that never launch the activity, and close skips it
     * then.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun testWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    @After
    fun close() {
        scenario?.close()
        // Signs out so no session carries into the next test.
        runBlocking { auth.signOut() }
        AppDatabase.getInstance(app).close()
        // Clears the cached singleton by reflection, so the next getInstance builds a new database
        // instead of returning the closed one.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun theAppComesUpOnTheSignInScreenAndSigningInOpensTheHomeTab() {
        val ann = account("Ann Lake")
        start()
        signInOnScreen(ann)
    }

    @Test
    fun afterASignOutTheSignInStartsEmptyAndTheNextAccountSeesItsOwnFeed() {
        val (ann, bo) = account("Ann Lake") to account("Bo Hill")
        // Ann signs in through the repository only to publish a trip as its owner, then signs out
        // so the app starts on the sign-in screen.
        signIn(ann)
        val feedTripId = publishTrip("Coast ride")
        runBlocking { auth.signOut() }
        start()
        signInOnScreen(ann)
        // As the trip's owner, Ann sees its Delete control, tagged delete-<id>.
        tab("Feed"); await(hasTestTag("delete-$feedTripId"))
        tab("Profile")
        // Scrolls the button into view, then invokes its click action through semantics rather
        // than a touch.
        compose.onNode(hasText("Sign out") and hasClickAction()).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

        // The screens' view models are the next account's: an empty sign-in, then Bo's feed (no Delete on Ann's trip).
        await(hasText("Sign in") and hasClickAction())
        // The Email field must not keep Ann's address once she has signed out.
        compose.onAllNodes(hasText(ann.email)).assertCountEquals(0)
        signInOnScreen(bo)
        tab("Feed"); await(hasTestTag("trip-$feedTripId"))
        // Bo sees the same trip, tagged trip-<id>, but without its Delete control.
        compose.onAllNodes(hasTestTag("delete-$feedTripId")).assertCountEquals(0)
    }

    @Test
    fun aPasswordResetEndsSignedOutOnTheSignInFormAndOnlyTheNewPasswordSignsIn() {
        val ann = account("Ann Lake")
        start()
        await(hasText("Sign in") and hasClickAction())
        // The email is typed before Forgot password? is pressed; the code read below is the last
        // one mailed to that address.
        compose.onNode(hasText("Email") and hasSetText()).performTextInput(ann.email)
        compose.onNode(hasText("Forgot password?") and hasClickAction()).performClick()
        await(hasText("Change password") and hasClickAction())
        compose.onNode(hasText("Code") and hasSetText()).performTextInput(standIn.server.lastEmailCode(ann.email)!!)
        compose.onNode(hasText("New password") and hasSetText()).performTextInput("New-Trail-2025")
        compose.onNode(hasText("Change password") and hasClickAction()).performClick()

        await(hasText("Password changed. Sign in with your new password."))
        // signInOnScreen types PASSWORD, the old password, so this attempt must be refused.
        signInOnScreen(ann, expectHome = false)
        await(hasText("Wrong email or password."))
        compose.onNode(hasText("OK") and hasClickAction()).performClick()
        // The Password field still holds the old password, so its text is replaced rather than
        // appended to.
        compose.onNode(hasText("Password") and hasSetText()).performTextReplacement("New-Trail-2025")
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        awaitHome()
    }

    private fun signInOnScreen(account: StandInAccount, expectHome: Boolean = true) {
        await(hasText("Sign in") and hasClickAction())
        // The Email field may already hold an address, for example after the reset flow, so its
        // text is replaced; the Password field is expected to start empty, so it is typed into.
        compose.onNode(hasText("Email") and hasSetText()).performTextReplacement(account.email)
        compose.onNode(hasText("Password") and hasSetText()).performTextInput(PASSWORD)
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
        // With expectHome false the caller can wait for an error message instead of Home.
        if (expectHome) awaitHome()
    }

    @Test
    fun aSignedInAccountLandsOnTheHomeTabAndTheDockReachesEveryTab() {
        // Signing in before launch makes the app open straight on Home, with no sign-in screen.
        signIn(account("Bo Hill"))
        start()
        awaitHome()
        tab("My trips"); await(hasText("No trips yet. Start recording to create one."))
        tab("Plan"); await(hasText(app.getString(R.string.architect_create_plan)))
        // Scrolled to its end, the Plan tab's last row stands clear of the dock: a tap opens the criteria, not a tab.
        val criteria = hasText(app.getString(R.string.architect_criteria_title)) and hasClickAction()
        // Finds the scrollable container that holds the criteria row and scrolls it down by 10,000
        // px, more than its content, so it stops at its end.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyDescendant(criteria))
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 10_000f) }
        // If the row were under the dock, this click would switch tabs and the next await would
        // time out.
        compose.onNode(criteria).performClick()
        await(hasText(app.getString(R.string.architect_apply)))
        compose.onNode(hasText(app.getString(R.string.architect_apply)) and hasClickAction()).performClick()
        tab("Feed"); await(hasTestTag("trips-search"))
        tab("Profile"); await(hasText("Find friends and manage requests"))
        tab("Trip"); awaitHome()

        // A leftward swipe on Home's strip between its buttons and the dock turns to the next page.
        val y = compose.onNode(hasText("Add POI") and hasClickAction()).fetchSemanticsNode().boundsInRoot.bottom + with(compose.density) { 6.dp.toPx() }
        // Swipes leftward from 20 px inside the right edge to 20 px inside the left edge.
        compose.onRoot().performTouchInput { swipe(Offset(right - 20f, y), Offset(left + 20f, y)) }
        // The next page is My trips, shown here by its empty-list text.
        await(hasText("No trips yet. Start recording to create one."))
    }

    @Test
    fun eachOverlayOpensFromItsCallerAndClosesBackToIt() {
        signIn(account("Cy Moor"))
        val feedTripId = publishTrip("Coast ride")
        runBlocking {
            val db = AppDatabase.getInstance(app)
            db.tripDao().insertTrip(Trip(tripId = "t1", title = "Sea walk", startTime = 1_000L))
            // The trip is rewritten through asPendingReview, so My trips lists Sea walk as the
            // trip to open and edit.
            db.tripDao().updateTrip(db.tripDao().getTripById("t1")!!.asPendingReview(60_000L))
        }
        start()
        awaitHome()

        tab("Profile")
        compose.onNode(hasText("Friends") and hasClickAction()).performClick()
        await(hasTestTag("friends-tab-FIND"))
        // System back through the activity's dispatcher must close the Friends overlay and return
        // to Profile.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await(hasText("Find friends and manage requests"))

        tab("My trips")
        await(hasText("Sea walk"))
        compose.onNode(hasText("Sea walk") and hasClickAction()).performClick()
        await(hasTestTag("trip-detail-back"))
        // Back from the trip's detail returns to the My trips list, where trip-t1 shows again.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await(hasTestTag("trip-t1"))
        compose.onNode(hasText("Edit") and hasClickAction()).performClick()
        await(hasTestTag("editor-back"))
        // The editor is closed with its own back button, not system back.
        compose.onNode(hasTestTag("editor-back")).performClick()
        await(hasTestTag("trip-t1"))

        tab("Feed")
        await(hasTestTag("trip-$feedTripId"))
        compose.onNode(hasText("Coast ride") and hasClickAction()).performClick()
        await(hasTestTag("detail-back"))
        compose.onNode(hasTestTag("detail-back")).performClick()
        await(hasTestTag("trip-$feedTripId"))
    }

    @Test
    fun aLanguageChosenOnTheSignInScreenSpeaksOnTheScreenAfterTheActivityRestarts() {
        start()
        // Holds the language button's current label: EN at first, then each code chosen.
        var shown = "EN"
        val locales = app.getSystemService(LocaleManager::class.java)!!
        // Each triple gives the button code to choose, the locale tag LocaleManager must report,
        // and the sign-in label expected in that language.
        for ((code, tag, signIn) in listOf(Triple("LT", "lt", "Prisijungti"), Triple("UA", "uk", "Увійти"))) {
            await(hasText(shown) and hasClickAction())
            compose.onNode(hasText(shown) and hasClickAction()).performClick()
            compose.onNode(hasText(code) and hasClickAction()).performClick()
            // Waits until the app's locales equal the tag; waitForIdle inside the condition lets
            // the click's effects finish first.
            compose.waitUntil(TIMEOUT) { compose.waitForIdle(); locales.applicationLocales.toLanguageTags() == tag }
            // The platform applies the app's locales to the configuration and restarts the activity.
            RuntimeEnvironment.setQualifiers("+$tag")
            // The "+" adds the locale to the current qualifiers and keeps the w411dp-h891dp
            // screen; recreate then rebuilds the activity under them, as the platform's restart
            // would.
            scenario!!.recreate()
            await(hasText(signIn) and hasClickAction())
            // On the next pass the language button is found by the code just chosen.
            shown = code
        }
    }

    /** Publishes a two-point trip through the app's own trip data source. */
    private fun publishTrip(title: String): String = runBlocking {
        // Two points about 10 minutes apart (600,000 ms), so the route has a start, an end and a
        // length.
        val route = listOf(GeoPoint(54.68, 25.27, 1_700_000_000_000L), GeoPoint(54.69, 25.28, 1_700_000_600_000L))
        val trip = TripInfo(id = "feed-1", title = title, startTime = route[0].timestamp, endTime = route[1].timestamp, status = "public", trackPoints = route)
        // Needs a signed-in user, since !! throws when there is no current user id; the statistics
        // are computed from the trip by TripEditor.
        val request = trip.toServerPublishTripRequest(auth.getCurrentUserId()!!, TripEditor.recalculateStatistics(trip))
        // check fails the test unless the publish returns Success.
        check(createTripForFunServerTripDataSource(auth)!!.publishTrip(trip.id, request) is TripForFunApiResult.Success)
        // The id is always feed-1, so each test that publishes gets that same id.
        trip.id
    }

    /**
     * Matches editable text fields, which expose the SetText action.
     */
    private fun hasSetText() = SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)

    private fun account(name: String): StandInAccount =
        standIn.server.state.createAccount("${name.replace(' ', '.').lowercase()}@example.test", PASSWORD).apply {
            confirmedAt = Instant.now()
            userMetadata["display_name"] = JsonPrimitive(name)
        }

    private fun signIn(account: StandInAccount) = runBlocking { auth.signIn(account.email, PASSWORD).getOrThrow() }

    private fun start() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()

    /**
     * Home is recognised by its Start recording text.
     */
    private fun awaitHome() = await(hasText("Start recording"))

    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * Every account made by account() shares this password.
         */
        const val PASSWORD = "Trail-mix-2024"
        const val TIMEOUT = 10_000L
    }
}
