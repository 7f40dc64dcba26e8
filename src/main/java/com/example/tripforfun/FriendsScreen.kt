/*
 * Shows the friends overlay driven by a FriendsViewModel store: a scrollable tab row picks one of
 * four lists, and each tab's content is built from the same shared list, row and search field
 * composables. The screen keeps the typed search text and the confirmation and profile selections
 * in local state, and forwards every action (search, load more, request handling, removal) to the
 * view model, whose state decides what is busy or empty. Toast actions from the store become
 * Android toasts. Opening a person builds a RemoteAuthor from the row's fields and shows their
 * profile sheet on top of the lists.
 */
package com.example.tripforfun

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.flow.map
import pro.respawn.flowmvi.compose.dsl.subscribeConsume

/**
 * The friends overlay: friends (with search), find people, incoming and sent requests. A tap on a
 * person opens their SocialProfileSheet; removing a friend asks first.
 */
@Composable
fun FriendsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val viewModel: FriendsViewModel = viewModel(factory = FriendsViewModel.Factory(context))
    // Each ShowToast action from the store is shown once as a short Android toast with its message
    // localized.
    val state by viewModel.subscribeConsume { action ->
        when (action) {
            is FriendsAction.ShowToast -> Toast.makeText(context, action.message.localized(context), Toast.LENGTH_SHORT).show()
        }
    }
    // Follows the session, so the id is there once the session is loaded (and after a switch of user).
    val currentUserId by remember { AuthRepository().accountSnapshotFlow().map { it.userId } }.collectAsState(null)
    // The fields keep what is typed here, so typing never waits for the store's searches.
    var friendsQuery by rememberSaveable { mutableStateOf(state.friendsSearchQuery) }
    // Both fields only take the store's query as their first value; after that the typed text
    // lives here and survives recreation.
    var userQuery by rememberSaveable { mutableStateOf(state.userSearchQuery) }
    // A non-null candidate shows the removal dialog; nothing is removed until it is confirmed.
    var removeCandidate by remember { mutableStateOf<FriendListItem?>(null) }
    val selectedSocialProfile = remember { mutableStateOf<RemoteAuthor?>(null) }
    val openSocialProfile = remember { SelectedSocialProfileSetter(selectedSocialProfile) }
    // Builds a RemoteAuthor from the three fields every list item carries, so all four tabs open
    // the profile the same way.
    val openProfile = { userId: String, displayName: String, avatarUrl: String? ->
        openSocialProfile(RemoteAuthor(userId = userId, displayName = displayName, avatarUrl = avatarUrl))
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(4.dp)) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = stringResource(R.string.common_back))
                }
                Text(
                    text = stringResource(R.string.friends_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f)
                )
                // While refreshing, the spinner takes the refresh button's place, so no second
                // refresh can be started from here.
                if (state.isRefreshing) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).padding(2.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = { viewModel.refresh() }) {
                        Icon(Icons.Outlined.Refresh, contentDescription = stringResource(R.string.common_refresh))
                    }
                }
            }
            // The selected index is the enum ordinal, which matches because the tabs are added in
            // entries order.
            PrimaryScrollableTabRow(selectedTabIndex = state.selectedTab.ordinal, edgePadding = 8.dp) {
                FriendsTab.entries.forEach { tab ->
                    Tab(
                        selected = state.selectedTab == tab,
                        onClick = { viewModel.selectTab(tab) },
                        text = { Text(tab.label(state)) },
                        modifier = Modifier.testTag("friends-tab-${tab.name}")
                    )
                }
            }
            // The store's error sits between the tabs and the list, for whichever tab is open.
            state.errorMessage?.let { message ->
                Text(
                    text = message.localized(context),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                )
            }
            when (state.selectedTab) {
                // Each change updates the local field first, then hands the text to the view model
                // to search.
                FriendsTab.FRIENDS -> FriendsTabContent(
                    state = state,
                    query = friendsQuery,
                    onQueryChange = { friendsQuery = it; viewModel.updateFriendsSearchQuery(it) },
                    onOpen = { openProfile(it.userId, it.displayName, it.avatarUrl) },
                    onRemove = { removeCandidate = it },
                    onLoadMore = viewModel::loadMore
                )
                FriendsTab.FIND -> FindTabContent(
                    state = state,
                    query = userQuery,
                    onQueryChange = { userQuery = it; viewModel.updateUserSearchQuery(it) },
                    onOpen = { openProfile(it.userId, it.displayName, it.avatarUrl) },
                    onAdd = { viewModel.sendFriendRequest(it.userId) },
                    onLoadMore = viewModel::loadMore
                )
                // Incoming requests can be rejected or accepted; both buttons turn off while that
                // request id is pending, and load more shows while a next cursor exists.
                FriendsTab.INCOMING -> RequestsTabContent(
                    requests = state.incomingRequests,
                    emptyText = stringResource(R.string.friends_empty_incoming),
                    state = state,
                    hasMore = state.incomingNextCursor != null,
                    onOpen = { openProfile(it.userId, it.displayName, it.avatarUrl) },
                    onLoadMore = viewModel::loadMore
                ) { request, busy ->
                    TextButton(onClick = { viewModel.rejectRequest(request.requestId) }, enabled = !busy, modifier = Modifier.testTag("reject-${request.userId}")) {
                        Text(stringResource(R.string.friends_reject))
                    }
                    Button(onClick = { viewModel.acceptRequest(request.requestId) }, enabled = !busy, modifier = Modifier.testTag("accept-${request.userId}")) {
                        Text(stringResource(R.string.friends_accept))
                    }
                }
                // Sent requests can only be cancelled, with the same pending check and paging as
                // incoming.
                FriendsTab.OUTGOING -> RequestsTabContent(
                    requests = state.outgoingRequests,
                    emptyText = stringResource(R.string.friends_empty_outgoing),
                    state = state,
                    hasMore = state.outgoingNextCursor != null,
                    onOpen = { openProfile(it.userId, it.displayName, it.avatarUrl) },
                    onLoadMore = viewModel::loadMore
                ) { request, busy ->
                    OutlinedButton(onClick = { viewModel.cancelRequest(request.requestId) }, enabled = !busy, modifier = Modifier.testTag("cancel-${request.userId}")) {
                        Text(stringResource(R.string.friends_cancel_request))
                    }
                }
            }
        }
    }

    // The candidate is cleared before removeFriend is called, so the dialog closes at once whether
    // or not the removal succeeds.
    removeCandidate?.let { friend ->
        AlertDialog(
            onDismissRequest = { removeCandidate = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        removeCandidate = null
                        viewModel.removeFriend(friend.userId)
                    },
                    modifier = Modifier.testTag("remove-confirm")
                ) { Text(stringResource(R.string.friends_remove_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { removeCandidate = null }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.friends_remove_confirm_title)) },
            text = { Text(stringResource(R.string.friends_remove_message, friend.displayName)) }
        )
    }

    // The sheet gets the session's user id, which is null until the account flow emits.
    selectedSocialProfile.value?.let { profile ->
        SocialProfileSheet(profile = profile, currentUserId = currentUserId, onDismiss = { selectedSocialProfile.value = null })
    }
}

/**
 * Incoming and outgoing tabs show their counts only when above zero, otherwise the plain label.
 */
@Composable
private fun FriendsTab.label(state: FriendsUiState): String = when (this) {
    FriendsTab.FRIENDS -> stringResource(R.string.friends_tab_friends)
    FriendsTab.FIND -> stringResource(R.string.friends_tab_find)
    FriendsTab.INCOMING -> if (state.incomingRequestCount > 0) {
        stringResource(R.string.friends_tab_incoming_count, state.incomingRequestCount.toString())
    } else {
        stringResource(R.string.friends_tab_incoming)
    }
    FriendsTab.OUTGOING -> if (state.outgoingRequestCount > 0) {
        stringResource(R.string.friends_tab_outgoing_count, state.outgoingRequestCount.toString())
    } else {
        stringResource(R.string.friends_tab_outgoing)
    }
}

/**
 * The friends list with its search field and a remove button per friend that only asks for
 * confirmation.
 */
@Composable
private fun FriendsTabContent(
    state: FriendsUiState,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpen: (FriendListItem) -> Unit,
    onRemove: (FriendListItem) -> Unit,
    onLoadMore: () -> Unit
) {
    Column {
        SearchField(query, stringResource(R.string.friends_search_placeholder), "friends-search", onQueryChange)
        PeopleList(
            items = state.friends,
            emptyText = stringResource(R.string.friends_empty_accepted).takeUnless { state.isLoading },
            isLoading = state.isLoading,
            hasMore = state.friendsNextCursor != null,
            onLoadMore = onLoadMore
        ) { friend ->
            PersonRow(friend.userId, friend.displayName, friend.avatarUrl, friend.presence, { onOpen(friend) }) {
                TextButton(
                    onClick = { onRemove(friend) },
                    enabled = !state.isPending(friend.userId),
                    modifier = Modifier.testTag("remove-${friend.userId}")
                ) { Text(stringResource(R.string.friends_remove_short)) }
            }
        }
    }
}

/**
 * Search for people, with a hint under the field and a trailing control set by each result's
 * relationship.
 */
@Composable
private fun FindTabContent(
    state: FriendsUiState,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpen: (FriendSearchResultItem) -> Unit,
    onAdd: (FriendSearchResultItem) -> Unit,
    onLoadMore: () -> Unit
) {
    Column {
        SearchField(query, stringResource(R.string.friends_find_search_placeholder), "users-search", onQueryChange)
        Text(
            text = stringResource(R.string.friends_find_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        PeopleList(
            items = state.userSearchResults,
            emptyText = stringResource(R.string.friends_find_empty).takeIf { state.hasSearchedUsers && !state.isSearchingUsers },
            isLoading = state.isSearchingUsers,
            loadingText = stringResource(R.string.friends_find_loading),
            hasMore = state.userSearchNextCursor != null,
            onLoadMore = onLoadMore
        ) { user ->
            PersonRow(user.userId, user.displayName, user.avatarUrl, user.presence, { onOpen(user) }) {
                // Only people with no relationship get an add button; every other status shows as
                // plain text.
                when (user.relationship) {
                    FriendRelationshipStatus.NONE -> Button(
                        onClick = { onAdd(user) },
                        enabled = !state.isPending(user.userId),
                        modifier = Modifier.testTag("add-${user.userId}")
                    ) { Text(stringResource(R.string.friends_find_add)) }
                    FriendRelationshipStatus.PENDING_OUTGOING -> StatusText(stringResource(R.string.friends_find_sent))
                    FriendRelationshipStatus.PENDING_INCOMING -> StatusText(stringResource(R.string.friends_find_incoming))
                    FriendRelationshipStatus.FRIENDS -> StatusText(stringResource(R.string.friends_already_friends))
                    FriendRelationshipStatus.UNKNOWN -> StatusText(stringResource(R.string.friends_find_unknown))
                }
            }
        }
    }
}

/**
 * Shared by the incoming and outgoing tabs; the caller supplies the buttons, and each receives
 * whether its request id is pending.
 */
@Composable
private fun RequestsTabContent(
    requests: List<FriendRequestItem>,
    emptyText: String,
    state: FriendsUiState,
    hasMore: Boolean,
    onOpen: (FriendRequestItem) -> Unit,
    onLoadMore: () -> Unit,
    actions: @Composable (FriendRequestItem, Boolean) -> Unit
) {
    PeopleList(
        items = requests,
        emptyText = emptyText.takeUnless { state.isLoading },
        isLoading = state.isLoading,
        hasMore = hasMore,
        onLoadMore = onLoadMore
    ) { request ->
        PersonRow(request.userId, request.displayName, request.avatarUrl, request.presence, { onOpen(request) }) {
            actions(request, state.isPending(request.requestId))
        }
    }
}

/**
 * A single-line outlined search field; the tag lets tests find each tab's field.
 */
@Composable
private fun SearchField(value: String, label: String, tag: String, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag(tag)
    )
}

// The list with its empty text, a spinner while the first page loads, and "load more" while the
// server has another page.
@Composable
private fun <T> PeopleList(
    items: List<T>,
    emptyText: String?,
    isLoading: Boolean,
    hasMore: Boolean,
    onLoadMore: () -> Unit,
    loadingText: String? = null,
    row: @Composable (T) -> Unit
) {
    // Rows come first, then at most one trailing item, as the branches below are tried in order.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(items) { row(it) }
        when {
            // With no rows yet and a load running, only a spinner shows, with the optional loading
            // text beside it.
            items.isEmpty() && isLoading -> item {
                Row(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator()
                    loadingText?.let { Text(it, modifier = Modifier.padding(start = 12.dp)) }
                }
            }
            // The empty text shows for an empty list when the caller passed one; a null text
            // leaves the list blank.
            items.isEmpty() && emptyText != null -> item {
                StatusText(emptyText, modifier = Modifier.fillMaxWidth().padding(24.dp))
            }
            // Load more is reached only when neither case above applies; during a load it stays
            // shown but is disabled with a loading label.
            hasMore -> item {
                OutlinedButton(
                    onClick = onLoadMore,
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth().padding(16.dp).testTag("friends-load-more")
                ) {
                    Text(stringResource(if (isLoading) R.string.common_loading else R.string.common_load_more))
                }
            }
        }
    }
}

/**
 * A tappable person row: avatar with presence, name and presence label, and the caller's trailing
 * controls at the end.
 */
@Composable
private fun PersonRow(
    userId: String,
    displayName: String,
    avatarUrl: String?,
    presence: FriendPresence,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit
) {
    // The whole row opens the person, while buttons in the trailing slot take their own clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("person-$userId")
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SocialProfileAvatar(displayName = displayName, avatarUrl = avatarUrl, presence = presence)
        Column(modifier = Modifier.weight(1f)) {
            Text(displayName, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(presence.localizedLabel(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        trailing()
    }
}

/**
 * Secondary small text used for empty messages and relationship states.
 */
@Composable
private fun StatusText(text: String, modifier: Modifier = Modifier) {
    Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = modifier)
}
