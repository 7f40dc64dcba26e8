/*
 * Drives the feed screens end to end under Robolectric. Each test creates accounts on the server
 * held by StandInServerRule, signs in through one shared AuthRepository, publishes trips or places
 * through the app's own data sources, then renders SharedFeedScreen, FeedTripDetailScreen,
 * AppMainShell or bare view models and acts on them by test tag, text or content description.
 * Outcomes are checked on screen and also in the server's feed state, the Room database or the
 * repositories. Compose waits cover UI state, while idleUntil also drains the main looper so
 * MapLibre callbacks and map sources settle. After each test the database singleton is closed and
 * cleared.
 */
package com.example.tripforfun

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.tripforfun.standin.StandInAccount
import com.example.tripforfun.standin.StandInServerRule
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Feed tab on the real screens, view models and repositories against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h2000dp") // a tall screen shows every card
class FeedTest {
    /**
     * Holds the server whose state the tests seed and read directly, such as accounts, reactions,
     * comments and listed trips.
     */
    @get:Rule val standIn = StandInServerRule()
    /**
     * Launches a plain ComponentActivity that is both the Context for repositories and the
     * database and the host for setContent.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * Lazy, so it is built on first use inside a test. The same instance serves signInAs,
     * publishTrip and the data source factories, so the account signed in last is the user they
     * all act as.
     */
    private val auth by lazy { AuthRepository() }

    @After
    fun closeDatabase() {
        // Closes the database that the screens and repositories opened through this test's
        // activity.
        AppDatabase.getInstance(compose.activity).close()
        // Sets the static INSTANCE field to null by reflection, so a later getInstance call does
        // not hand back the database closed above.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun listSearchLikeCommentAndOwnerDelete() {
        val alice = account("Alice Rivers")
        val bruno = account("Bruno Walker")
        signInAs(alice)
        // Trip ids come from the titles, here trip-coast-ride and later trip-forest-walk, and the
        // card tags embed them.
        val coast = publishTrip("Coast ride")
        // Keeps the two publishes a few milliseconds apart so they do not share a time. The
        // newest-first check below needs the forest trip to be the later one.
        Thread.sleep(5)
        val forest = publishTrip("Forest walk")
        // Compose state holding the signed-in account. Reassigning it later changes the key below
        // and rebuilds the tab.
        var signedIn by mutableStateOf(signInAs(bruno))
        // key(signedIn) discards the old composition, and FreshViewModels with it, so after a
        // sign-in switch the view models are created again for the new user.
        compose.setContent { key(signedIn) { FreshViewModels { FeedTab() } } }

        // Newest first, and a search keeps only what matches.
        waitForTag("trip-$coast")
        // A smaller top is higher on screen, so the later forest trip must be listed above the
        // coast trip.
        assertTrue(top("trip-$forest") < top("trip-$coast"))
        compose.onNodeWithTag("trips-search").performTextInput("forest")
        // Waits for the coast card to leave the tree rather than checking at once, since the
        // filter may apply after the text input.
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("trip-$coast").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("trip-$forest").assertExists()
        // Clearing the search brings both cards back for the steps below.
        compose.onNodeWithTag("trips-search").performTextReplacement("")
        waitForTag("trip-$coast")

        // Like: one like and Bruno among the likers; unlike: none.
        compose.onNodeWithTag("like-$coast").performClick()
        // The label carries the count, so Unlike (1) shows one like, made by the signed-in user.
        waitForTagText("like-$coast", "Unlike (1)")
        // A long press on the like button opens the likers sheet. longPress first waits until the
        // button is clickable again after the like request.
        longPress("like-$coast")
        // Each liker row is tagged with the liker's account id.
        waitForTag("liker-${bruno.id}")
        compose.onNodeWithTag("likes-close").performClick()
        compose.onNodeWithTag("like-$coast").performClick()
        // Unliking drops the count back to zero and the label back to Like.
        waitForTagText("like-$coast", "Like (0)")
        longPress("like-$coast")
        waitForText("No likes yet")
        compose.onNodeWithTag("likes-close").performClick()

        // A comment is added, then deleted.
        compose.onNodeWithTag("comments-$coast").performClick()
        waitForText("No comments yet")
        compose.onNodeWithTag("comment-field").performTextInput("Lovely coast road")
        compose.onNodeWithTag("comment-send").performClick()
        waitForText("Lovely coast road")
        // Reads the server's comment list directly. single() also fails unless exactly one comment
        // was stored.
        val comment = standIn.server.state.feed.comments("trip", coast).single()
        assertEquals(bruno.id, comment.authorId)
        // Delete buttons are tagged with the server's comment id, which is known only after the
        // read above.
        compose.onNodeWithTag("comment-delete-${comment.id}").performClick()
        waitForText("No comments yet")
        assertTrue(standIn.server.state.feed.comments("trip", coast).isEmpty())
        compose.onNodeWithTag("comments-close").performClick()
        // The card's own count must follow the deletion once the sheet is closed.
        waitForTagText("comments-$coast", "0 comments")
        // Only the owner gets a delete button.
        assertTrue(compose.onAllNodesWithTag("delete-$coast").fetchSemanticsNodes().isEmpty())

        // The owner deletes the trip and it leaves the feed.
        signedIn = signInAs(alice)
        // Switching back to the owner rebuilds the tab through the key, and the owner's card has a
        // delete button.
        waitForTag("delete-$coast").performClick()
        compose.onNodeWithTag("delete-confirm").performClick()
        waitForText("Post deleted.")
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("trip-$coast").fetchSemanticsNodes().isEmpty() }
        // A fresh repository lists the server's summaries, showing that the deletion reached the
        // server and not only the UI.
        val listed = runBlocking { SharedFeedRepository(compose.activity).getRemoteFeedSummaries() }.getOrThrow()
        assertEquals(listOf(forest), listed.map { it.id })
    }

    @Test
    fun placeDetailIsSavedToMyPlaces() {
        // The place is published by the first account, so the second account sees it as someone
        // else's place.
        signInAs(account("Alice Rivers"))
        val placeId = runBlocking {
            val request = ServerPublishPlaceRequestDto(
                title = "Old mill",
                description = "A water mill by the river",
                type = "viewpoint",
                location = GeoPoint(54.70, 25.30),
            )
            // !! fails the test if the factory returns no data source.
            val result = createTripForFunServerPlacesDataSource(auth)!!.publishPlace(request)
            (result as TripForFunApiResult.Success).data.placeId
        }
        // The place is viewed as a different account, so the detail credits the first account and
        // offers saving.
        signInAs(account("Bruno Walker"))
        compose.setContent { FreshViewModels { FeedTab() } }

        compose.onNodeWithTag("feed-tab-PLACES").performClick()
        // Waits for the list row's type and author text. Substring matching lets the row carry
        // more text.
        waitForText("Viewpoint · Alice Rivers", substring = true)
        waitForTag("place-$placeId").performClick()
        waitForTag("place-detail")
        waitForText("A water mill by the river")
        waitForText("Added by Alice Rivers")
        compose.onNodeWithTag("place-save").performClick()
        waitForText("Place saved.")
        waitForTagText("place-save", "Saved")
        val saved = runBlocking { SavedPlaceRepository(compose.activity).getSavedPlaceIds() }
        // The saved set must hold exactly this one id, so the tap reached SavedPlaceRepository and
        // nothing else was saved.
        assertEquals(setOf(placeId), saved)
    }

    @Test
    fun segmentChosenWithTheHandlesGoesToThePlanAndTheOwnerDeletesTheTrip() {
        val alice = account("Alice Rivers")
        signInAs(alice)
        val tripId = publishTrip("River loop")
        // closed counts onBack calls, and socialUpdates collects each social state that the screen
        // reports.
        var closed = 0
        val socialUpdates = mutableListOf<FeedSocialDto>()
        compose.setContent {
            FreshViewModels {
                FeedTripDetailScreen(tripId, 0L, null, false, onBack = { closed++ }, onTripSocialUpdated = { _, social -> socialUpdates += social })
            }
        }

        // Opens the segment chooser, whose map draws the segment-handle-layer that awaitMap waits
        // for.
        waitForTag("detail-segment").performClick()
        waitForTag("segment-chooser")
        val map = awaitMap()
        // Chooses which handle the next map tap moves.
        compose.onNodeWithTag("segment-handle-START").performClick()
        // A tap exactly on ROUTE[2] puts the start handle on route index 2. runOnIdle runs the
        // click on the main thread once compose is idle.
        compose.runOnIdle { map.performClick(LatLng(ROUTE[2].lat, ROUTE[2].lon)) }
        compose.onNodeWithTag("segment-handle-END").performClick()
        // The tap is 0.0002 degrees north of ROUTE[6]. Route points are 0.002 apart in latitude,
        // so ROUTE[6] stays the nearest point and the end handle should snap to it.
        compose.runOnIdle { map.performClick(LatLng(ROUTE[6].lat + 0.0002, ROUTE[6].lon)) }
        // The end handle now stands on the route point nearest the second tap.
        idleUntil {
            // Reads the handle source's features. Index 1 is taken as the end handle and must
            // match ROUTE[6] within 1e-6 degrees.
            val handles = (map.style?.getSource("segment-handle-source") as? GeoJsonSource)?.features().orEmpty()
            handles.size == 2 && abs((handles[1].geometry() as Point).latitude() - ROUTE[6].lat) < 1e-6
        }
        compose.onNodeWithTag("segment-plan").performClick()
        waitForText("Segment added to the plan. Items in plan: 1.")
        val item = runBlocking { TripBasketRepository(compose.activity).getItemsForSession(null) }.single()
        // The segment id is the trip id, then the start and end indices: here 2 and 6.
        assertEquals("$tripId:2-6", item.sourceSegmentId)
        // Indices 2 to 6 inclusive give 5 points.
        assertEquals(5, item.geometrySummary?.pointCount)

        compose.onNodeWithTag("detail-like").performClick()
        // The like is checked through the callback: the last reported social state must carry
        // likeCount 1.
        idleUntil { socialUpdates.lastOrNull()?.likeCount == 1 }

        compose.onNodeWithTag("detail-delete").performClick()
        waitForTag("detail-delete-confirm").performClick()
        // Confirming the delete must close the screen through onBack exactly once.
        idleUntil { closed == 1 }
        // The server keeps the trip but marks it unlisted, so the summaries listed next come back
        // empty.
        assertFalse(standIn.server.state.feed.trip(tripId)!!.isListed)
        val listed = runBlocking { SharedFeedRepository(compose.activity).getRemoteFeedSummaries() }.getOrThrow()
        assertTrue(listed.isEmpty())
    }

    @Test
    fun detailDragsAHandleOpensAPoiPhotoAndItsDeletionLeavesTheFeed() {
        signInAs(account("Alice Rivers"))
        val tripId = publishTrip("River loop")
        // The POIs get photos (none loads here: the gallery and the bubble show their titles and types).
        standIn.server.state.feed.trip(tripId)!!.request.let { request ->
            standIn.server.state.feed.publish(request.copy(pois = request.pois.map { it.copy(imageUrl = "http://127.0.0.1:9/${it.title}.webp") }))
        }
        // Initializes WorkManager for tests before the shell is composed.
        WorkManagerTestInitHelper.initializeTestWorkManager(compose.activity)
        compose.setContent {
            FreshViewModels {
                // Renders the full shell with every callback doing nothing, so the feed is reached
                // through its own navigation.
                AppMainShell(
                    UpdateChannelPreference.AUTOMATIC, ReleaseChannel.RELEASE, false, false, AppLanguagePreference.SYSTEM,
                    onUpdateChannelSelected = {}, onAutoUpdateCheckOnLaunchChanged = {}, onSaveCameraPhotosToGalleryChanged = {},
                    onAppLanguageSelected = {}, onSignOut = {},
                )
            }
        }
        // hasClickAction narrows the match to a Feed node that can be tapped.
        compose.onNode(hasText("Feed") and hasClickAction()).performClick()
        waitForTag("trip-$tripId")
        // Opens the trip detail by tapping the card's title.
        compose.onNode(hasText("River loop") and hasClickAction()).performClick()
        // The detail lists the first POI as 1. Bridge.
        waitForText("1. Bridge")
        // The owner sees the delete button with its plain label.
        compose.onNodeWithTag("detail-delete").assertTextEquals("Delete")

        // The end handle goes to the last point by a tap, then the start handle is dragged to the sixth.
        compose.onNodeWithTag("detail-segment").performClick()
        val map = awaitMap()
        compose.onNodeWithTag("segment-handle-END").performClick()
        // With the END handle selected, a tap on the last route point, index 9, moves it there.
        compose.runOnIdle { map.performClick(LatLng(ROUTE[9].lat, ROUTE[9].lon)) }
        // Depth-first search of the view tree for the first MapView.
        fun mapView(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::mapView)
        // Converts a route point to screen pixels through the map's current projection and sends a
        // raw MotionEvent to the MapView, so the drag goes through the map's own touch handling.
        fun touch(action: Int, point: GeoPoint) = compose.runOnIdle {
            val at = map.projection.toScreenLocation(LatLng(point.lat, point.lon))
            mapView(compose.activity.window.decorView)!!.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, at.x, at.y, 0))
        }
        // Waits for the handle source, so the touches land on handles that are drawn.
        idleUntil { map.style?.getSource("segment-handle-source") != null }
        // The press starts on ROUTE[0], where the test expects the start handle to be before any
        // move.
        touch(MotionEvent.ACTION_DOWN, ROUTE[0])
        touch(MotionEvent.ACTION_MOVE, ROUTE[5])
        // The hint shows while a handle is held.
        waitForText("Drag the handles to choose a segment")
        touch(MotionEvent.ACTION_UP, ROUTE[5])
        idleUntil {
            val handles = (map.style?.getSource("segment-handle-source") as? GeoJsonSource)?.features().orEmpty()
            // Index 0 is the start handle and must now sit on ROUTE[5]. The map's scroll gestures
            // must also be on again once the drag has ended.
            handles.size == 2 && abs((handles[0].geometry() as Point).latitude() - ROUTE[5].lat) < 1e-6 && map.uiSettings.isScrollGesturesEnabled
        }

        // A POI tapped in the list shows its bubble on the map; its photo opens large, and a swipe down closes it.
        compose.onNodeWithTag("detail-poi-0").performClick()
        // No photo loads, so the bubble image is found by its description: the type and the title
        // joined by an underscore.
        waitForContentDescription("viewpoint_Bridge").performClick()
        // The large photo view is described by the type alone.
        waitForContentDescription("viewpoint")
        // Swipes 400 px down from the top of the node described Bridge, which must dismiss the
        // large view.
        compose.onNodeWithContentDescription("Bridge").performTouchInput { swipeDown(startY = top, endY = top + 400f) }
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription("viewpoint").fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithTag("detail-delete").performClick()
        waitForTag("detail-delete-confirm").performClick()
        // Back on the feed, the deleted trip's card is gone.
        waitForText("No posts yet")
        compose.onNodeWithTag("trip-$tripId").assertDoesNotExist()
    }

    @Test
    fun detailTakesTheServersLikesAndAnOverlappingCommentPageAddsNoCommentTwice() {
        val alice = account("Alice Rivers")
        signInAs(alice)
        val tripId = publishTrip("River loop")
        // Writes the owner's like straight into the server state, so the detail can learn of it
        // only from the server.
        standIn.server.state.feed.setReaction("trip", tripId, "like", alice.id, true, null)
        // Adds 21 comments: one more than the first page of 20 seen below, so a second page
        // exists.
        repeat(21) { standIn.server.state.feed.addComment("trip", tripId, alice.id, "Comment $it") }
        // The feed's copy of the counts (no like yet) is older than the server's.
        val detail = FeedTripDetailViewModel(FeedTripDetailContainer(compose.activity, tripId, initialSocial = FeedSocialDto(commentCount = 21)))
        // A second view model, the feed's, pages the same comments so both paging paths are
        // checked.
        val feed = SharedFeedViewModel(SharedFeedContainer(compose.activity))
        idleUntil { detail.states.value.remoteTrip != null && feed.states.value.trips.isNotEmpty() }
        assertEquals(1, detail.states.value.remoteTrip!!.social.likeCount)
        assertTrue(detail.states.value.remoteTrip!!.social.likedByCurrentUser)

        // A comment written after the first page shifts the second page by one.
        detail.openComments()
        feed.openTripComments(tripId)
        // Both sheets hold the first page of 20.
        idleUntil { detail.states.value.commentsSheet?.comments?.size == 20 && feed.states.value.commentsSheet?.comments?.size == 20 }
        // A comment added between pages can make the server's second page overlap the first.
        standIn.server.state.feed.addComment("trip", tripId, alice.id, "A newer one")
        detail.loadMoreComments()
        feed.loadMoreComments()
        // A null nextCursor marks the last page for each sheet.
        idleUntil { detail.states.value.commentsSheet?.nextCursor == null && feed.states.value.commentsSheet?.nextCursor == null }
        for (comments in listOf(detail.states.value.commentsSheet!!.comments, feed.states.value.commentsSheet!!.comments)) {
            // Both lists must hold 21 comments with 21 distinct ids: no comment appears twice, and
            // the total stays 21 even though the server now has 22.
            assertEquals(21, comments.map { it.commentId }.distinct().size)
            assertEquals(21, comments.size)
        }
    }

    @Test
    fun cardsLoadTheirPoisAndTheMenusSortFilterAndShowAMapThatPicksATrip() {
        signInAs(account("Alice Rivers"))
        // Only the coast trip's POIs carry a photo URL, served by the test server at /tiles/1/1/1.
        val coast = publishTrip("Coast ride", poiPhoto = standIn.server.baseUrl + "/tiles/1/1/1") // a picture the stand-in serves
        Thread.sleep(5)
        val forest = publishTrip("Forest walk")
        signInAs(account("Bruno Walker"))
        compose.setContent { FreshViewModels { FeedTab() } }

        // A shown card loads its POIs: a count where it has some, none where nothing filled one, and a POI's title finds it.
        waitForText("· 2 POI", substring = true)
        // No card reads 0 POI.
        assertTrue(compose.onAllNodesWithText("0 POI", substring = true).fetchSemanticsNodes().isEmpty())
        // The search also looks at POI titles. This step waits for the forest card to leave.
        compose.onNodeWithTag("trips-search").performTextInput("bridge")
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("trip-$forest").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("trips-search").performTextReplacement("")
        waitForTag("trip-$forest")

        // Most useful puts the trip with POIs and photos above the newer one.
        assertTrue(top("trip-$forest") < top("trip-$coast"))
        compose.onNodeWithTag("sort").performClick()
        // Unchecked menu entries read [ ]. Most useful must lift the coast trip, which has POIs
        // with photos, above the newer trip.
        compose.onNodeWithText("[ ] Most useful").performClick()
        compose.waitUntil(TIMEOUT) { top("trip-$coast") < top("trip-$forest") }
        compose.onNodeWithTag("categories").performClick()
        // The Forest category must drop the coast trip.
        compose.onNodeWithText("[ ] Forest").performClick()
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("trip-$coast").fetchSemanticsNodes().isEmpty() }

        // The map shows the trips left by the filter, and a tap on one shows its card.
        compose.onNodeWithTag("view-mode").performClick()
        // The feed map draws feed-map-layer, not the handle layer, so awaitMap waits for that one.
        val map = awaitMap("feed-map-layer")
        val source = map.style!!.getSource("feed-map-source") as GeoJsonSource
        idleUntil { source.features().isNotEmpty() }
        // Each feature carries its trip id as the id property, and only the filtered forest trip
        // remains.
        assertEquals(listOf(forest), source.features().map { it.getStringProperty("id") })
        // In map mode no card shows until a point is tapped.
        assertTrue(compose.onAllNodesWithTag("trip-$forest").fetchSemanticsNodes().isEmpty())
        val point = source.features().single().geometry() as Point
        // A tap on the feature's own point selects that trip and brings up its card.
        compose.runOnIdle { map.performClick(LatLng(point.latitude(), point.longitude())) }
        waitForTag("trip-$forest")
    }

    /**
     * Uses a 720dp-tall screen instead of the class's 2000dp, so the dock can cover content and
     * the profile has to scroll to reach Sign out.
     */
    @Test
    @Config(qualifiers = "w420dp-h720dp")
    fun aCommentIsSentByATapAboveTheDockAndProfileSignsOutScrolledToItsEnd() {
        // The shell needs WorkManager, as in the other shell test.
        WorkManagerTestInitHelper.initializeTestWorkManager(compose.activity)
        signInAs(account("Alice Rivers"))
        val coast = publishTrip("Coast ride")
        signInAs(account("Bruno Walker"))
        var signedOut = 0
        compose.setContent {
            FreshViewModels {
                AppMainShell(
                    UpdateChannelPreference.AUTOMATIC, ReleaseChannel.LEGACY_DEBUG, false, false, AppLanguagePreference.SYSTEM,
                    onUpdateChannelSelected = {}, onAutoUpdateCheckOnLaunchChanged = {}, onSaveCameraPhotosToGalleryChanged = {},
                    onAppLanguageSelected = {}, onSignOut = { signedOut++ },
                )
            }
        }
        compose.onNodeWithText("Feed").performClick()
        waitForTag("comments-$coast").performClick()
        waitForText("No comments yet")

        // Send is tapped, not under the dock: a blank comment gets the view model's answer, a written one is sent.
        compose.onNodeWithTag("comment-field").performTextInput("   ")
        compose.onNodeWithTag("comment-send").performClick()
        // The view model answers with this message and does not send.
        waitForText("Write something first.")
        compose.onNodeWithTag("comment-field").performTextReplacement("Lovely coast road")
        compose.onNodeWithTag("comment-send").performClick()
        waitForText("Lovely coast road")
        // The server stored only the written comment, so the blank one never reached it.
        assertEquals("Lovely coast road", standIn.server.state.feed.comments("trip", coast).single().body)
        compose.onNodeWithTag("comments-close").performClick()

        compose.onNodeWithText("Profile").performClick()
        // Takes the last match in tree order, which here is the deepest scrollable that contains
        // the button. It scrolls by 100000 px, far past any content, so the list rests at its end.
        compose.onAllNodes(hasScrollAction() and hasAnyDescendant(hasText("Sign out"))).onLast()
            .performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 100_000f) }
        compose.onNodeWithText("Sign out").performClick()
        // onSignOut must be called exactly once.
        assertEquals(1, signedOut)
    }

    @Test
    fun pendingUploadsFollowTheTypeFilterAndADeletedPostIsADraftAgainOnTheDevice() {
        signInAs(account("Alice Rivers"))
        val coast = publishTrip("Coast ride")
        runBlocking {
            // Writes local rows straight into Room: the published trip marked synced, and a second
            // trip waiting to upload.
            val trips = AppDatabase.getInstance(compose.activity).tripDao()
            trips.insertTrip(Trip(tripId = coast, title = "Coast ride", startTime = 1_000L, status = "public", tripType = "BY_BIKE", syncState = "synced"))
            // This row sets no tripType, so the bike filter below must drop it.
            trips.insertTrip(Trip(tripId = "lake", title = "Lake drive", startTime = 2_000L, status = "public", syncState = "pending_upload"))
        }
        compose.setContent { FreshViewModels { FeedTab() } }

        // A car trip waiting to upload reads Pending, and the Bike filter leaves it out too.
        waitForTag("pending-lake")
        // A trip waiting to upload is labelled Pending.
        waitForText("Pending")
        // The BY_BIKE filter keeps the coast trip, whose local row is BY_BIKE, and must hide the
        // pending lake trip.
        compose.onNodeWithTag("type-BY_BIKE").performClick()
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag("pending-lake").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("trip-$coast").assertExists()

        // The owner deletes the post: the trip on this device is a draft again, so an edit won't publish it again.
        compose.onNodeWithTag("delete-$coast").performClick()
        compose.onNodeWithTag("delete-confirm").performClick()
        waitForText("Post deleted.")
        val local = runBlocking { AppDatabase.getInstance(compose.activity).tripDao().getTripById(coast)!! }
        // After the delete, the local row is reset to draft and local_only, so a later edit does
        // not publish it again.
        assertEquals(listOf("draft", "local_only"), listOf(local.status, local.syncState))
    }

    @Test
    fun aFailedTripsLoadIsLoadedAgainRatherThanHiddenByTheCache() {
        signInAs(account("Alice Rivers"))
        val coast = publishTrip("Coast ride")
        publishTrip("Forest walk")
        // !! fails the test if the factory returns no data source.
        val server = createTripForFunServerFeedDataSource(auth)!!
        var failing = false
        var failedLoads = 0
        // Delegates every call to the real source except listPublicTrips, which returns a timeout
        // while failing is set and counts each such failure.
        val source = object : ServerFeedRemoteDataSource by server {
            override suspend fun listPublicTrips(request: ServerFeedListRequestDto): TripForFunApiResult<ServerFeedPageDto> =
                if (failing) TripForFunApiResult.Failure(TripForFunApiClientError.RequestTimeout).also { failedLoads++ } else server.listPublicTrips(request)
        }
        compose.setContent {} // the waits below idle through compose, which stalls with no content
        // A store owned by the test, so this view model lives outside any composition and is
        // cleared at the end.
        val models = ViewModelStore()
        val feed = ViewModelProvider(
            models,
            viewModelFactory { initializer { SharedFeedViewModel(SharedFeedContainer(compose.activity, feedRepository = SharedFeedRepository(compose.activity, serverFeedDataSource = source))) } },
        )[SharedFeedViewModel::class.java]
        // Both trips must load before the failure is turned on.
        idleUntil { feed.uiState.value.trips.size == 2 }

        // The reload after a delete fails (the places still load); resuming then loads the trips again.
        failing = true
        // The delete makes the view model reload its trips, and that load now fails once.
        feed.deleteOwnTrip(coast)
        idleUntil { failedLoads == 1 }
        // onResume must request the trips again instead of keeping the cached list, which counts a
        // second failure.
        feed.onResume()
        idleUntil { failedLoads == 2 }
        // Clearing the store clears the view model and cancels its viewModelScope before @After
        // closes the database.
        models.clear()
    }

    /**
     * Shows SharedFeedScreen with every navigation and download callback doing nothing, no pending
     * social update and isActive true, so only the tab's own behaviour is exercised.
     */
    @Composable
    private fun FeedTab() = SharedFeedScreen(
        openTripOnMap = {},
        openMarkedMap = {},
        openSegmentChoices = {},
        downloadTripOffline = {},
        pendingTripSocialUpdate = null,
        onTripSocialUpdateApplied = {},
        isActive = true,
    )

    /** A fresh view model store per composition, as the shell gives each signed-in session. */
    @Composable
    private fun FreshViewModels(content: @Composable () -> Unit) {
        // remember keeps one store across recompositions. A new composition, such as the one made
        // under key, gets a new store.
        val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
        // Clears the store when the content leaves composition, which cancels the old view models'
        // work.
        DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
        // View models created inside content resolve against this owner, not the activity.
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner, content = content)
    }

    /** Publishes a trip along [ROUTE] with two POIs through the app's own trip data source. */
    private fun publishTrip(title: String, poiPhoto: String? = null): String = runBlocking {
        // The current user becomes the owner, and the !! fails if nobody is signed in.
        val userId = auth.getCurrentUserId()!!
        // The id is built from the title, so Coast ride becomes trip-coast-ride, and equal titles
        // give equal ids.
        val trip = TripInfo(
            id = "trip-" + title.lowercase().replace(' ', '-'),
            title = title,
            startTime = ROUTE.first().timestamp,
            endTime = ROUTE.last().timestamp,
            status = "public",
            tripType = TripType.BY_BIKE,
            trackPoints = ROUTE,
            pois = listOf(
                PoiPoint(ROUTE[1].lat, ROUTE[1].lon, "viewpoint", "Bridge", orderIndex = 0, title = "Bridge"),
                PoiPoint(ROUTE[8].lat, ROUTE[8].lon, "food", "Cafe", orderIndex = 1, title = "Cafe"),
            ).map { it.copy(photoUri = poiPhoto) },
        )
        // Statistics are recalculated from the trip's points and passed in with the request.
        val request = trip.toServerPublishTripRequest(userId, TripEditor.recalculateStatistics(trip))
        val result = createTripForFunServerTripDataSource(auth)!!.publishTrip(trip.id, request)
        // Fails the test with the result when the publish is not a success.
        check(result is TripForFunApiResult.Success) { "publish failed: $result" }
        trip.id
    }

    private fun awaitMap(layer: String = "segment-handle-layer"): MapLibreMap {
        // Depth-first search of the view tree for the first MapView.
        fun find(view: View): MapView? =
            view as? MapView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        var map: MapLibreMap? = null
        // getMapAsync is called on the main thread, and its callback stores the map once it is
        // ready.
        compose.runOnIdle { find(compose.activity.window.decorView)!!.getMapAsync { map = it } }
        // The map and its style arrive through posts to the main looper.
        idleUntil { map?.style?.getLayer(layer) != null }
        // The loop above ends only once map is set, so the !! holds.
        return map!!
    }

    /** Runs the main looper's posts (the map's, the store's actions) and the frames until [condition] holds. */
    private fun idleUntil(condition: () -> Boolean) {
        // Each pass runs pending main-looper tasks, lets compose settle and sleeps 10 ms. The
        // condition is checked first, so one already true returns at once. After TIMEOUT, check
        // fails with Timed out.
        val end = System.currentTimeMillis() + TIMEOUT
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /**
     * The email is the name lowercased with spaces turned into dots, at example.test. The account
     * is marked confirmed and given a display name, which the screens show.
     */
    private fun account(name: String): StandInAccount =
        standIn.server.state.createAccount("${name.replace(' ', '.').lowercase()}@example.test", PASSWORD).apply {
            confirmedAt = Instant.now()
            userMetadata["display_name"] = JsonPrimitive(name)
        }

    /**
     * Signs out first, so each call replaces the session. It returns the account, so the result
     * can be kept, as in the state above.
     */
    private fun signInAs(account: StandInAccount): StandInAccount = runBlocking {
        auth.signOut()
        auth.signIn(account.email, PASSWORD).getOrThrow()
        account
    }

    /**
     * Top edge in root coordinates, where a smaller value is higher on screen.
     */
    private fun top(tag: String): Float = compose.onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot.top

    /** Long-presses the tagged control once it takes presses again. */
    private fun longPress(tag: String) {
        // The control may be disabled while a request runs, so the press waits until it has a
        // click action again.
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasTestTag(tag) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag(tag).performTouchInput { longClick() }
    }

    /**
     * Waits until at least one node has the tag, then returns an interaction for it.
     */
    private fun waitForTag(tag: String): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag)
    }

    /**
     * Tag and text must be on the same node.
     */
    private fun waitForTagText(tag: String, text: String) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasTestTag(tag) and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until at least one node has the description, then returns an interaction for it.
     */
    private fun waitForContentDescription(description: String): SemanticsNodeInteraction {
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithContentDescription(description)
    }

    /**
     * substring lets the text match part of a longer label.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(TIMEOUT) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private companion object {
        /**
         * The one password every account is created and signed in with.
         */
        const val PASSWORD = "Trail-mix-2024"
        /**
         * Milliseconds, shared by every compose wait and by idleUntil.
         */
        const val TIMEOUT = 10_000L
        /**
         * Ten points one minute apart, each 0.002 degrees north and 0.001 degrees east of the
         * last, so index 5 is at 54.690, 25.275.
         */
        val ROUTE = (0 until 10).map { i -> GeoPoint(54.680 + i * 0.002, 25.270 + i * 0.001, 1_700_000_000_000L + i * 60_000L) }
    }
}
