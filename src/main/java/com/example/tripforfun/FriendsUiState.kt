/*
 * Immutable snapshot of the friends screen kept by the FlowMVI store. It holds the selected tab
 * and three lists (friends, incoming and outgoing requests), each with its own next-page cursor.
 * It also holds request counts, two separate search queries with user-search results, and loading,
 * pending-operation and error fields.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class FriendsUiState(
    val selectedTab: FriendsTab = FriendsTab.FRIENDS,
    val friends: List<FriendListItem> = emptyList(),
    val incomingRequests: List<FriendRequestItem> = emptyList(),
    val outgoingRequests: List<FriendRequestItem> = emptyList(),
    val friendsNextCursor: String? = null,
    val incomingNextCursor: String? = null,
    val outgoingNextCursor: String? = null,
    val incomingRequestCount: Int = 0,
    val outgoingRequestCount: Int = 0,
    val friendsSearchQuery: String = "",
    val userSearchQuery: String = "",
    val userSearchResults: List<FriendSearchResultItem> = emptyList(),
    val userSearchNextCursor: String? = null,
    val hasSearchedUsers: Boolean = false,
    val isSearchingUsers: Boolean = false,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val pendingOperationIds: Set<String> = emptySet(),
    val errorMessage: FriendsMessage? = null,
) : MVIState
