/*
 * Keeps the app's navigation state in a FlowMVI store: which overlay screen is open (local trip
 * map, trip editor, feed trip or friends) and which trip it shows. Each intent is reduced by
 * copying the current AppNavigationUiState. Every open intent clears the other overlays, so only
 * one of them is set after it. Close intents clear state and then emit a NavigateToTab action.
 * Social and delete events for feed trips are passed on through a versioned feedTripSocialUpdate
 * slot, which the receiver empties with ConsumeFeedTripSocialUpdate.
 */
package com.example.tripforfun

import com.example.tripforfun.AppNavigationAction.NavigateToTab
import com.example.tripforfun.AppNavigationIntent.CloseFeedTrip
import com.example.tripforfun.AppNavigationIntent.CloseFriends
import com.example.tripforfun.AppNavigationIntent.CloseLocalTripMap
import com.example.tripforfun.AppNavigationIntent.CloseTripEditor
import com.example.tripforfun.AppNavigationIntent.ConsumeFeedTripSocialUpdate
import com.example.tripforfun.AppNavigationIntent.OpenFeedTrip
import com.example.tripforfun.AppNavigationIntent.OpenFriends
import com.example.tripforfun.AppNavigationIntent.OpenLocalTripMap
import com.example.tripforfun.AppNavigationIntent.OpenMapFromEditor
import com.example.tripforfun.AppNavigationIntent.OpenTripEditor
import com.example.tripforfun.AppNavigationIntent.RecordFeedTripDeleted
import com.example.tripforfun.AppNavigationIntent.RecordFeedTripSocial
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.reduce

internal class AppNavigationContainer : Container<AppNavigationUiState, AppNavigationIntent, AppNavigationAction> {

    /**
     * The store starts from a default AppNavigationUiState, so no overlay is open until an intent
     * arrives.
     */
    override val store: Store<AppNavigationUiState, AppNavigationIntent, AppNavigationAction> = store(AppNavigationUiState()) {
        configure {
            // Debug output for the store is on only in debug builds.
            debuggable = BuildConfig.DEBUG
            name = "AppNavigationStore"
        }
        reduce { intent ->
            when (intent) {
                is OpenLocalTripMap -> updateState {
                    // The open version goes up even when the same trip id is opened again, for
                    // example from 3 to 4. The new state then differs from the old one, so
                    // observers see a repeat open.
                    copy(
                        selectedTripForMapId = intent.tripId,
                        selectedTripForMapOpenVersion = selectedTripForMapOpenVersion + 1,
                        editingTripId = null,
                        selectedFeedTripId = null,
                        selectedFeedTripInitialSocial = null,
                        feedTripStartSegmentSelection = false,
                        friendsOpen = false,
                    )
                }

                is OpenMapFromEditor -> updateState {
                    // Opening the map from the editor leaves the same state as OpenLocalTripMap
                    // and also clears editingTripId, so the editor closes.
                    copy(
                        selectedTripForMapId = intent.tripId,
                        selectedTripForMapOpenVersion = selectedTripForMapOpenVersion + 1,
                        editingTripId = null,
                        selectedFeedTripId = null,
                        selectedFeedTripInitialSocial = null,
                        feedTripStartSegmentSelection = false,
                        friendsOpen = false,
                    )
                }

                is OpenTripEditor -> updateState {
                    // No version is bumped here, so opening the editor again for the trip it
                    // already shows gives a state equal to the current one.
                    copy(
                        editingTripId = intent.tripId,
                        selectedTripForMapId = null,
                        selectedFeedTripId = null,
                        selectedFeedTripInitialSocial = null,
                        feedTripStartSegmentSelection = false,
                        friendsOpen = false,
                    )
                }

                is OpenFeedTrip -> updateState {
                    // sourceTab is stored so that closeFeedTrip can return to it later. A pending
                    // feedTripSocialUpdate is left in place.
                    copy(
                        selectedFeedTripId = intent.tripId,
                        selectedFeedTripOpenVersion = selectedFeedTripOpenVersion + 1,
                        selectedFeedTripInitialSocial = intent.initialSocial,
                        feedTripStartSegmentSelection = intent.startSegmentSelection,
                        savedTabBeforeFeedTrip = intent.sourceTab,
                        selectedTripForMapId = null,
                        editingTripId = null,
                        friendsOpen = false,
                    )
                }

                is RecordFeedTripSocial -> updateState {
                    // Social and delete events share one counter, so each update is unique. For
                    // example, a counter of 5 gives an update with version 6 and stores 6.
                    val nextVersion = feedTripSocialUpdateVersion + 1
                    copy(
                        selectedFeedTripInitialSocial = if (selectedFeedTripId == intent.tripId) {
                            intent.social
                        } else {
                            selectedFeedTripInitialSocial
                        },
                        feedTripSocialUpdate = FeedTripSocialUpdate(
                            tripId = intent.tripId,
                            social = intent.social,
                            version = nextVersion,
                        ),
                        feedTripSocialUpdateVersion = nextVersion,
                    )
                }

                // Handed to the feed as the social changes are, so its card goes.
                is RecordFeedTripDeleted -> updateState {
                    // The open feed trip stays selected. Only an update with an empty
                    // FeedSocialDto and deleted = true is queued.
                    val nextVersion = feedTripSocialUpdateVersion + 1
                    copy(
                        feedTripSocialUpdate = FeedTripSocialUpdate(intent.tripId, FeedSocialDto(), nextVersion, deleted = true),
                        feedTripSocialUpdateVersion = nextVersion,
                    )
                }

                // The receiver calls this after handling an update. The version counter is not
                // reset, so later updates still get higher numbers.
                ConsumeFeedTripSocialUpdate -> updateState {
                    copy(feedTripSocialUpdate = null)
                }

                OpenFriends -> updateState {
                    copy(
                        friendsOpen = true,
                        selectedTripForMapId = null,
                        editingTripId = null,
                        selectedFeedTripId = null,
                        selectedFeedTripInitialSocial = null,
                        feedTripStartSegmentSelection = false,
                    )
                }

                // Only the flag is cleared, because opening friends already cleared every other
                // overlay.
                CloseFriends -> updateState {
                    copy(friendsOpen = false)
                }

                // Closing the editor and closing the local map both lead back to the My Trips tab.
                CloseTripEditor -> closeToMyTrips()
                CloseLocalTripMap -> closeToMyTrips()
                CloseFeedTrip -> closeFeedTrip()
            }
        }
    }

    /**
     * Clears every overlay before asking the UI, through an action, to switch to the My Trips tab.
     */
    private suspend fun PipelineContext<AppNavigationUiState, AppNavigationIntent, AppNavigationAction>.closeToMyTrips() {
        updateState {
            copy(
                selectedTripForMapId = null,
                editingTripId = null,
                selectedFeedTripId = null,
                selectedFeedTripInitialSocial = null,
                feedTripStartSegmentSelection = false,
                friendsOpen = false,
            )
        }
        action(NavigateToTab(MY_TRIPS_TAB))
    }

    // Returns to the tab that was active before the feed trip was opened.
    private suspend fun PipelineContext<AppNavigationUiState, AppNavigationIntent, AppNavigationAction>.closeFeedTrip() {
        // The withState block on the next line overwrites this initial value with the saved tab.
        var tabToRestore = MY_TRIPS_TAB
        // savedTabBeforeFeedTrip is never cleared when the feed trip closes, so it still holds the
        // tab from the last OpenFeedTrip.
        withState { tabToRestore = savedTabBeforeFeedTrip }
        // Unlike closeToMyTrips, this leaves the map and editor ids as they are.
        updateState {
            copy(
                selectedFeedTripId = null,
                selectedFeedTripInitialSocial = null,
                feedTripStartSegmentSelection = false,
                friendsOpen = false,
            )
        }
        action(NavigateToTab(tabToRestore))
    }

    private companion object {
        /**
         * Tab index that closeToMyTrips navigates to.
         */
        const val MY_TRIPS_TAB = 1
    }
}
