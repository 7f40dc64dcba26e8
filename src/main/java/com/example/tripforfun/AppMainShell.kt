/*
 * Picks which single screen the main area shows, based on the navigation state held by
 * AppNavigationViewModel. A trip editor, a local trip map, a feed trip detail and the friends
 * screen are checked in that order, and the first one open wins. If none is open, a five-page
 * horizontal pager is drawn with a dock bar laid over its bottom. Screens report navigation
 * requests through view-model methods, which change the state and so the branch taken on the next
 * recomposition, while NavigateToTab actions scroll the pager. The pager and dock share one pager
 * state, and a flag set by the trip architect page can hide the dock.
 */
package com.example.tripforfun

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.compose.dsl.subscribeConsume

/**
 * The settings values and callbacks are not used here; they pass straight through to
 * ProfileScreen.
 */
@Composable
fun AppMainShell(
    updateChannelPreference: UpdateChannelPreference,
    installedReleaseChannel: ReleaseChannel,
    autoUpdateCheckOnLaunchEnabled: Boolean,
    saveCameraPhotosToGalleryEnabled: Boolean,
    appLanguagePreference: AppLanguagePreference,
    rootModifier: Modifier = Modifier,
    onUpdateChannelSelected: (UpdateChannelPreference) -> Unit,
    onAutoUpdateCheckOnLaunchChanged: (Boolean) -> Unit,
    onSaveCameraPhotosToGalleryChanged: (Boolean) -> Unit,
    onAppLanguageSelected: (AppLanguagePreference) -> Unit,
    onSignOut: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Page indices run from HOME_TAB (0) to PROFILE_TAB (4). This is remembered before any early
    // return, so after a full-screen destination closes the pager comes back on the page it was
    // left on.
    val pagerState = rememberPagerState { MAIN_TAB_COUNT }
    // Only TripArchitectScreen sets this, through onWorkspaceChromeHiddenChange, and it only takes
    // effect while that page is current (see shouldShowMainDock).
    var hideMainDockForTripArchitect by remember { mutableStateOf(false) }
    // The factory-built view model is scoped to the nearest ViewModelStoreOwner, so its state
    // outlives recompositions and the branch switches below.
    val navigationViewModel: AppNavigationViewModel = viewModel(
        factory = AppNavigationViewModel.Factory
    )
    // subscribeConsume returns the store's state for Compose and runs this lambda for each action.
    // Scrolling suspends, so NavigateToTab hands the page to scrollPagerToPage inside the
    // composition's coroutine scope.
    val navigationState by navigationViewModel.subscribeConsume { action ->
        when (action) {
            is AppNavigationAction.NavigateToTab -> coroutineScope.launch {
                scrollPagerToPage(pagerState, action.page)
            }
        }
    }

    // Placed before every early return so it stays in composition whichever destination is shown.
    SocialPresenceEffect()

    // All three ids come from one state snapshot. If more than one is set, the order of the checks
    // below decides: editor, then map, then feed trip.
    val selectedTripForEditor = navigationState.editingTripId
    val selectedTripForMap = navigationState.selectedTripForMapId
    val selectedFeedTripId = navigationState.selectedFeedTripId

    // While the editor is open, back closes it instead of reaching the pager's handler. The return
    // skips the pager entirely.
    if (selectedTripForEditor != null) {
        BackHandler {
            navigationViewModel.closeTripEditor()
        }

        Box(
            modifier = rootModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Keying on the trip id drops the editor's remembered state when a different trip is
            // opened, so nothing carries over from the previous trip.
            key(selectedTripForEditor) {
                TripEditorScreen(
                    trip = selectedTripForEditor,
                    onBack = { navigationViewModel.closeTripEditor() },
                    onOpenMap = navigationViewModel::openMapFromEditor
                )
            }
        }
        return
    }

    if (selectedTripForMap != null) {
        val selectedTripOpenVersion = navigationState.selectedTripForMapOpenVersion

        BackHandler {
            navigationViewModel.closeLocalTripMap()
        }

        Box(
            modifier = rootModifier,
            contentAlignment = Alignment.TopStart
        ) {
            // Keying on both id and open version rebuilds the screen when the same trip is
            // reopened with a new version. For example, trip A at version 1 and then at version 2
            // gives a fresh TripDetailScreen, and auto-centering runs again.
            key(selectedTripForMap, selectedTripOpenVersion) {
                TripDetailScreen(
                    tripId = selectedTripForMap,
                    autoCenterOnLocationOpenVersion = selectedTripOpenVersion,
                    onBack = { navigationViewModel.closeLocalTripMap() }
                )
            }
        }
        return
    }

    if (selectedFeedTripId != null) {
        val selectedFeedTripOpenVersion = navigationState.selectedFeedTripOpenVersion

        BackHandler {
            navigationViewModel.closeFeedTrip()
        }

        Box(
            modifier = rootModifier,
            contentAlignment = Alignment.TopStart
        ) {
            selectedFeedTripId?.let { tripId ->
                key(tripId, selectedFeedTripOpenVersion) {
                    // The initial social counts and the segment-selection flag come from what
                    // openFeedTrip stored. Social changes made here go back through
                    // recordFeedTripSocial and reach the feed as feedTripSocialUpdate.
                    FeedTripDetailScreen(
                        tripId = tripId,
                        mapOpenVersion = selectedFeedTripOpenVersion,
                        initialSocial = navigationState.selectedFeedTripInitialSocial,
                        initialSegmentSelection = navigationState.feedTripStartSegmentSelection,
                        onBack = { navigationViewModel.closeFeedTrip() },
                        onTripSocialUpdated = navigationViewModel::recordFeedTripSocial,
                        onTripDeleted = navigationViewModel::recordFeedTripDeleted
                    )
                }
            }
        }
        return
    }

    // Friends is checked last, so an open editor, map or feed trip hides it until they close.
    if (navigationState.friendsOpen) {
        BackHandler {
            navigationViewModel.closeFriends()
        }
        Box(
            modifier = rootModifier,
            contentAlignment = Alignment.TopStart
        ) {
            FriendsScreen(onBack = navigationViewModel::closeFriends)
        }
        return
    }

    // Connectivity is observed only while the pager branch is composed. Its initial value is
    // AVAILABLE, so the effect below requests a sync on first composition before any real report
    // arrives.
    val connectivity by context.observeConnectivity()
        .collectAsState(ConnectionState.AVAILABLE)

    // Back is handled only off the Home page, where it animates to Home. For example, on Feed (3)
    // back goes to 0. On Home the handler is disabled, so the press falls through to whatever
    // handles back next.
    BackHandler(enabled = pagerState.currentPage != HOME_TAB) {
        coroutineScope.launch {
            pagerState.animateScrollToPage(HOME_TAB)
        }
    }

    // The effect restarts on each change of connectivity. A sync is requested every time the value
    // becomes AVAILABLE, and nothing is done when it changes to any other value.
    LaunchedEffect(connectivity) {
        if (connectivity == ConnectionState.AVAILABLE) {
            TripSyncScheduler.requestImmediateSync(context)
        }
    }

    Box(
        modifier = rootModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The page lambda maps indices to screens through the tab constants. An index with no
        // matching branch would draw an empty page.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            when (page) {
                // Home's swipe callback is handed to scrollPagerToSecondPage. Its trip architect
                // shortcut animates straight to page 2.
                HOME_TAB -> TripScreen(
                    onSwipeToNextPage = { coroutineScope.launch { scrollPagerToSecondPage(pagerState) } },
                    openTripArchitect = {
                        coroutineScope.launch {
                            pagerState.animateScrollToPage(TRIP_ARCHITECT_TAB)
                        }
                    }
                )

                // refreshOnOpen is true only while My Trips is the current page, so the page can
                // react when it becomes current.
                MY_TRIPS_TAB -> MyTripsPageFlowMvi(
                    openTripOnMap = openLocalTripMapAction(navigationViewModel),
                    openTripEditor = openTripEditorAction(navigationViewModel),
                    refreshOnOpen = pagerState.currentPage == MY_TRIPS_TAB
                )

                // Leaving this page makes isActive false, and the dock shows again even if the
                // hide flag was left true.
                TRIP_ARCHITECT_TAB -> TripArchitectScreen(
                    isActive = pagerState.currentPage == TRIP_ARCHITECT_TAB,
                    onWorkspaceChromeHiddenChange = { hideMainDockForTripArchitect = it },
                    onExecutionStartedNavigateHome = {
                        coroutineScope.launch { pagerState.animateScrollToPage(HOME_TAB) }
                    }
                )

                // The three open paths differ in what they pass: trip taps pass sanitized social
                // counts, marked-map opens pass only the id, and segment choices also ask the
                // detail screen to start in segment selection. The current page is passed as
                // originTab in each case.
                FEED_TAB -> SharedFeedScreen(
                    openTripOnMap = { trip ->
                        navigationViewModel.openFeedTrip(
                            tripId = trip.id,
                            originTab = pagerState.currentPage,
                            initialSocial = navigationFeedSocial(trip)
                        )
                    },
                    openMarkedMap = { tripId ->
                        navigationViewModel.openFeedTrip(
                            tripId = tripId,
                            originTab = pagerState.currentPage
                        )
                    },
                    openSegmentChoices = { trip ->
                        navigationViewModel.openFeedTrip(
                            tripId = trip.id,
                            originTab = pagerState.currentPage,
                            initialSocial = navigationFeedSocial(trip),
                            startSegmentSelection = true
                        )
                    },
                    downloadTripOffline = navigationViewModel::openLocalTripMap,
                    pendingTripSocialUpdate = navigationState.feedTripSocialUpdate,
                    onTripSocialUpdateApplied = consumeFeedTripSocialUpdateAction(navigationViewModel),
                    isActive = pagerState.currentPage == FEED_TAB
                )

                // Opening profile detail leads to the friends destination through
                // openFriendsAction.
                PROFILE_TAB -> ProfileScreen(
                    connectivity = connectivity,
                    appLanguagePreference = appLanguagePreference,
                    onAppLanguageSelected = onAppLanguageSelected,
                    updateChannelPreference = updateChannelPreference,
                    installedReleaseChannel = installedReleaseChannel,
                    autoUpdateCheckOnLaunchEnabled = autoUpdateCheckOnLaunchEnabled,
                    saveCameraPhotosToGalleryEnabled = saveCameraPhotosToGalleryEnabled,
                    onUpdateChannelSelected = onUpdateChannelSelected,
                    onAutoUpdateCheckOnLaunchChanged = onAutoUpdateCheckOnLaunchChanged,
                    onSaveCameraPhotosToGalleryChanged = onSaveCameraPhotosToGalleryChanged,
                    openProfileDetail = openFriendsAction(navigationViewModel),
                    onSignOut = onSignOut
                )
            }
        }

        // The dock is hidden only when the architect page is current and the flag is true. For
        // example, a true flag on page 3 still shows the dock.
        val shouldShowMainDock = pagerState.currentPage != TRIP_ARCHITECT_TAB || !hideMainDockForTripArchitect
        if (shouldShowMainDock) {
            PagerDockBar(
                currentPage = pagerState.currentPage,
                onPageSelected = { page ->
                    coroutineScope.launch {
                        // A tap jumps to the page without animation, unlike the back handler,
                        // which animates.
                        pagerState.scrollToPage(page)
                    }
                },
                onSwipeDelta = { delta ->
                    val targetPage = (pagerState.currentPage + delta)
                        .coerceIn(HOME_TAB, PROFILE_TAB)
                    if (targetPage != pagerState.currentPage) {
                        // The target is clamped to the tab range, so a swipe past either end
                        // launches nothing. For example, on page 4 with delta +1 the target stays
                        // 4.
                        coroutineScope.launch {
                            pagerState.scrollToPage(targetPage)
                        }
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/**
 * Raises each count to at least zero, so a negative count from the remote summary never reaches
 * the detail screen. The four current-user flags are copied unchanged.
 */
private fun navigationFeedSocial(trip: RemoteTripSummary): FeedSocialDto =
    trip.social.copy(
        commentCount = trip.social.commentCount.coerceAtLeast(0),
        likeCount = trip.social.likeCount.coerceAtLeast(0),
        saveCount = trip.social.saveCount.coerceAtLeast(0),
        recommendationCount = trip.social.recommendationCount.coerceAtLeast(0),
        verifiedVisitCount = trip.social.verifiedVisitCount.coerceAtLeast(0),
        likedByCurrentUser = trip.social.likedByCurrentUser,
        savedByCurrentUser = trip.social.savedByCurrentUser,
        recommendedByCurrentUser = trip.social.recommendedByCurrentUser,
        verifiedByCurrentUser = trip.social.verifiedByCurrentUser
    )

/**
 * Draws one equal-width tab per page. A tap selects that page, and a horizontal drag across the
 * bar reports a step of +1 or -1 through onSwipeDelta.
 */
@Composable
private fun PagerDockBar(
    currentPage: Int,
    onPageSelected: (Int) -> Unit,
    onSwipeDelta: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    data class DockItem(
        val icon: String,
        val labelResId: Int,
        val page: Int
    )

    // The list order is the on-screen left-to-right order, matching page indices 0 to 4.
    val tabs = listOf(
        DockItem("\ud83d\uddfa", R.string.nav_trip, HOME_TAB),
        DockItem("\ud83e\uddf3", R.string.nav_my_trips, MY_TRIPS_TAB),
        DockItem("\ud83e\udded", R.string.nav_plan, TRIP_ARCHITECT_TAB),
        DockItem("\ud83c\udf0d", R.string.nav_feed, FEED_TAB),
        DockItem("\ud83d\udc64", R.string.nav_profile, PROFILE_TAB)
    )

    // Remembered across drag events so that small deltas add up. It goes back to zero after each
    // step and when a drag stops, so one drag can step several pages only by covering 90px again
    // for each step.
    var dragAccumulator by remember { mutableFloatStateOf(0f) }
    // A horizontal drag across the dock moves one page once it passes 90px.
    val draggableState = rememberDraggableState { delta ->
        dragAccumulator += delta

        when {
            // A leftward drag gives negative deltas and moves to the next page. For example,
            // deltas of -40, -30 and -25 sum to -95, which calls onSwipeDelta(1) and resets the
            // total.
            dragAccumulator < -90f -> {
                onSwipeDelta(1)
                dragAccumulator = 0f
            }

            dragAccumulator > 90f -> {
                onSwipeDelta(-1)
                dragAccumulator = 0f
            }
        }
    }

    // The caller's modifier comes first so its alignment applies to the whole bar. Draggable is
    // added after the padding and inset, so drags are taken within those bounds.
    val dragModifier = modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 10.dp)
        .navigationBarsPadding()
        .draggable(
            state = draggableState,
            orientation = Orientation.Horizontal,
            onDragStopped = { dragAccumulator = 0f }
        )

    Surface(
        modifier = dragModifier,
        shape = RoundedCornerShape(28.dp),
        color = Color(0xFFF1F8E7),
        tonalElevation = 3.dp,
        shadowElevation = 14.dp,
        border = BorderStroke(
            width = 1.dp,
            color = Color(0xFFD6E1BF).copy(alpha = 0.72f)
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 6.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            tabs.forEach { tab ->
                val isSelected = currentPage == tab.page
                // Clipping before clickable keeps the touch ripple inside the rounded tab shape.
                Surface(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(22.dp))
                        .clickable { onPageSelected(tab.page) },
                    shape = RoundedCornerShape(22.dp),
                    color = if (isSelected) {
                        // The selected tab gets a faint primary tint, and the others stay
                        // transparent so the dock's colour shows through.
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                    } else {
                        Color.Transparent
                    },
                    tonalElevation = 0.dp
                ) {
                    Column(
                        modifier = Modifier.padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = tab.icon,
                            fontSize = 18.sp
                        )
                        Text(
                            text = stringResource(tab.labelResId),
                            color = if (isSelected) {
                                MaterialTheme.colorScheme.primary
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontSize = 11.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * These are page indices. They must match the when branches in the pager, and coerceIn relies on
 * HOME_TAB and PROFILE_TAB being the first and last.
 */
private const val HOME_TAB = 0
private const val MY_TRIPS_TAB = 1
private const val TRIP_ARCHITECT_TAB = 2
private const val FEED_TAB = 3
private const val PROFILE_TAB = 4
/**
 * Must equal the number of tab constants above, or the pager gains pages that no branch draws or
 * loses real ones.
 */
private const val MAIN_TAB_COUNT = 5

/** The room the dock takes over the bottom of the pager: a tab's last rows stay above it, as on the Home tab. */
internal val PagerDockClearance = 118.dp
