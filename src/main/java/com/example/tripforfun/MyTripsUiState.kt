/*
 * Immutable snapshot of the My Trips screen: the chosen tab, trip and place cards, loading, error
 * and sync flags, and id sets for saves or publishes still in progress. Defaults describe a screen
 * that is loading and has no data.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class MyTripsUiState(
    val selectedTab: MyTripsContentTab = MyTripsContentTab.TRIPS,
    val trips: List<MyTripCardUi> = emptyList(),
    val places: List<MyPlaceCardUi> = emptyList(),
    val isLoading: Boolean = true,
    val dbError: MyTripsMessage? = null,
    val autoNameEnabled: Boolean = false,
    val savingToBuilderTripIds: Set<String> = emptySet(),
    val savingToBuilderPlaceIds: Set<String> = emptySet(),
    val publishingPlaceIds: Set<String> = emptySet(),
    val isSyncingUserData: Boolean = false,
    val userSyncSummary: UserSyncLocalSummary? = null,
    val userSyncNeedsSignIn: Boolean = false,
    val localDataAccess: LocalUserDataAccess? = null,
) : MVIState
