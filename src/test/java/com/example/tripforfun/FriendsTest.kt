/*
 * Drives friend requests, removal, the profile sheet and presence between two accounts on the
 * server of StandInServerRule, once through FriendsScreen and once straight through
 * FriendsViewModel. Accounts are created already confirmed on the server state, and signInAs
 * switches the session of one shared AuthRepository, so each screen, view model and
 * FriendsRepository built afterwards acts for whoever is signed in. The Compose tests poll the UI
 * with waitForTag and waitForText. The view-model tests poll uiState through await, which also
 * drains the Robolectric main looper. Final checks read the server state or a fresh
 * FriendsRepository instead of the UI.
 */
package com.example.tripforfun

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.example.tripforfun.standin.StandInAccount
import com.example.tripforfun.standin.StandInServerRule
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Friends: requests between two accounts of the stand-in, the profile sheet, presence. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    /**
     * Supplies the server whose state the tests seed with accounts and requests, and then read
     * back for presence and relationships.
     */
    @get:Rule val standIn = StandInServerRule()
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Lazy, and shared by every sign-in in a test: signInAs signs this one instance out and in
     * again rather than creating new repositories.
     */
    private val auth by lazy { AuthRepository() }

    @Test
    fun requestAcceptRemoveAndProfileSheetOnTheScreen() {
        val alice = account("Alice Rivers")
        val bruno = account("Bruno Walker")
        // Held in Compose state, so assigning a new account recomposes the content and
        // key(signedIn) throws the previous subtree away.
        var signedIn by mutableStateOf(signInAs(alice))
        compose.setContent {
            // A fresh screen (and view model) per signed-in user, with the shell's presence effect.
            key(signedIn) {
                // Because remember sits inside key, each signed-in account gets its own
                // ViewModelStore, and FriendsScreen builds a new view model for it rather than
                // reusing the previous user's.
                val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
                // Clearing the store on dispose calls onCleared on the previous account's view
                // models when the key changes or the content leaves.
                DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
                CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
                    // Placed next to the screen so that lifecycle changes of the activity reach
                    // the server's presence record, which the checks after the background step
                    // rely on.
                    SocialPresenceEffect()
                    FriendsScreen(onBack = {})
                }
            }
        }
        compose.onNodeWithTag("friends-tab-FIND").performClick()
        // A query that matches nobody checks the empty result before the real search.
        waitForTag("users-search").performTextInput("zebra")
        waitForText("No people found")
        // Replaces the whole query. "walker" matches the display_name that account() gave Bruno.
        compose.onNodeWithTag("users-search").performTextReplacement("walker")
        waitForTag("add-${bruno.id}").performClick()
        waitForText("Request sent")

        signedIn = signInAs(bruno)
        // The count of 1 comes from Alice's single request. Clicking the label opens the incoming
        // list.
        waitForText("Incoming (1)").performClick()
        waitForTag("accept-${alice.id}").performClick()
        compose.onNodeWithTag("friends-tab-FRIENDS").performClick()
        waitForTag("person-${alice.id}")
        // Bruno's app goes to the background and comes back.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(TIMEOUT) { standIn.server.state.social.presenceOf(bruno.id)?.status == "recently_active" }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Resuming must switch the presence back to online.
        compose.waitUntil(TIMEOUT) { standIn.server.state.social.presenceOf(bruno.id)?.status == "online" }

        // The key changes, so Alice gets a fresh screen that loads her list, which now contains
        // Bruno.
        signedIn = signInAs(alice)
        waitForTag("remove-${bruno.id}").performClick()
        compose.onNodeWithText("Remove friend?").assertExists()
        compose.onNodeWithTag("remove-confirm").performClick()
        waitForText("No friends yet")
        // Found again, Bruno's row opens his profile sheet: no longer friends, online.
        compose.onNodeWithTag("friends-tab-FIND").performClick()
        waitForTag("users-search").performTextInput("bruno")
        // Clicking the person row opens the sheet, and its relationship button must offer Add
        // friend again after the removal.
        waitForTag("person-${bruno.id}").performClick()
        waitForText("Add friend")
        compose.onNodeWithText("Traveler profile").assertExists()
        assertEquals(2, compose.onAllNodesWithText("Online").fetchSemanticsNodes().size) // his row and the sheet

        // Only the repository session changes here, because signedIn is not assigned and the
        // screen stays Alice's. Bruno's own empty list shows that the removal holds on both sides.
        signInAs(bruno)
        assertTrue(runBlocking { FriendsRepository().listFriends() }.getOrThrow().friends.isEmpty())
    }

    @Test
    fun pagingCancelAndRejectThroughTheViewModel() {
        val alice = account("Alice Rivers")
        val bruno = account("Bruno Walker")
        // Thirty Walkers plus Bruno Walker make 31 matches for "walker", which is one more than
        // the first page returns.
        val walkers = (1..30).map { account("Walker $it") }
        signInAs(alice)
        val aliceVm = FriendsViewModel(FriendsContainer(compose.activity))
        aliceVm.selectTab(FriendsTab.FIND)
        aliceVm.updateUserSearchQuery("walker")
        // The first page holds 30 results and a cursor to the rest.
        await(aliceVm) { userSearchResults.size == 30 && userSearchNextCursor != null }
        aliceVm.loadMore()
        // loadMore appends the 31st match, and the null cursor marks the last page.
        await(aliceVm) { userSearchResults.size == 31 && userSearchNextCursor == null }
        aliceVm.sendFriendRequest(bruno.id)
        aliceVm.sendFriendRequest(walkers[0].id)
        await(aliceVm) { outgoingRequests.size == 2 && outgoingRequestCount == 2 }
        // The request id is looked up in the outgoing list by user id, not assumed from its
        // position.
        aliceVm.cancelRequest(aliceVm.uiState.value.outgoingRequests.first { it.userId == walkers[0].id }.requestId)
        await(aliceVm) { outgoingRequests.map { it.userId } == listOf(bruno.id) }

        signInAs(bruno)
        // Nothing is called on brunoVm before the wait, so the incoming list must load when the
        // view model is created.
        val brunoVm = FriendsViewModel(FriendsContainer(compose.activity))
        await(brunoVm) { incomingRequests.map { it.userId } == listOf(alice.id) }
        brunoVm.rejectRequest(brunoVm.uiState.value.incomingRequests.single().requestId)
        // After a reject, both the list and its count drop to zero, and no friendship appears.
        await(brunoVm) { incomingRequests.isEmpty() && incomingRequestCount == 0 && friends.isEmpty() }
        // Seen from Bruno's session, the relationship with Alice is back to NONE.
        val relationship = runBlocking { FriendsRepository().getRelationship(alice.id) }.getOrThrow()
        assertEquals(FriendRelationshipStatus.NONE, relationship.status)
    }

    @Test
    fun aRefreshThatBringsTheLastPageEndsLoadingMore() {
        val alice = account("Alice Rivers")
        (1..31).forEach { standIn.server.state.social.sendRequest(alice.id, account("Walker $it").id) }
        signInAs(alice)
        val aliceVm = FriendsViewModel(FriendsContainer(compose.activity))
        // The first page shows 30 requests and keeps a cursor for the 31st.
        await(aliceVm) { outgoingRequests.size == 30 && outgoingNextCursor != null }
        // With one request withdrawn, the refresh's one page holds all 30 left: there is nothing more to load.
        aliceVm.cancelRequest(aliceVm.uiState.value.outgoingRequests.first().requestId)
        // 31 − 1 = 30 remain. Both the count and the cleared cursor must come from the refresh
        // that follows the cancel, not from the earlier page.
        await(aliceVm) { outgoingRequestCount == 30 && outgoingNextCursor == null }
    }

    @Test
    fun theProfileSheetFollowsTheSignedInUser() {
        val alice = account("Alice Rivers")
        val bruno = account("Bruno Walker")
        signInAs(alice)
        // The request exists on the server before the screen is composed.
        runBlocking { FriendsRepository().sendFriendRequest(bruno.id) }.getOrThrow()
        // There is no keyed ViewModelStoreOwner here, so the screen and its view model survive the
        // sign-in below.
        compose.setContent { FriendsScreen(onBack = {}) }
        waitForTag("friends-tab-FIND")
        // Bruno signs in while the screen stays: Alice's profile is someone else's to him.
        signInAs(bruno)
        // The refresh reloads the data under Bruno's session, which turns Alice's request into an
        // incoming one.
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitForText("Incoming (1)").performClick()
        waitForTag("person-${alice.id}").performClick()
        // The sheet must describe Alice from Bruno's side. If it still compared against the user
        // who was signed in when the screen opened, it would show the self text checked on the
        // next line.
        waitForText("This traveler sent you a friend request")
        compose.onNodeWithText("This is you").assertDoesNotExist()
    }

    /**
     * The email is the lower-cased name with dots for spaces, so names must be unique within a
     * test. The account is marked confirmed, and display_name holds the name that the searches
     * match.
     */
    private fun account(name: String): StandInAccount =
        standIn.server.state.createAccount("${name.replace(' ', '.').lowercase()}@example.test", PASSWORD).apply {
            confirmedAt = Instant.now()
            userMetadata["display_name"] = JsonPrimitive(name)
        }

    /**
     * Signing out first lets this switch accounts from any earlier session. Returning the account
     * lets the caller assign it to signedIn in one step.
     */
    private fun signInAs(account: StandInAccount): StandInAccount = runBlocking {
        auth.signOut()
        auth.signIn(account.email, PASSWORD).getOrThrow()
        account
    }

    /**
     * Waits until at least one node has the tag, then returns the single-node interaction, which
     * fails on use if several nodes match.
     */
    private fun waitForTag(tag: String): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag)
    }

    private fun waitForText(text: String): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithText(text)
    }

    /**
     * Polls the latest uiState. Each round idles the main looper so that updates posted there are
     * applied, then sleeps 10 ms. After TIMEOUT, check throws IllegalStateException.
     */
    private fun await(viewModel: FriendsViewModel, condition: FriendsUiState.() -> Boolean) {
        val end = System.currentTimeMillis() + TIMEOUT
        while (!viewModel.uiState.value.condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for the friends state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private companion object {
        const val PASSWORD = "Trail-mix-2024"
        /**
         * Ten seconds in milliseconds, shared by waitUntil and await.
         */
        const val TIMEOUT = 10_000L
    }
}
