/*
 * Shows a bottom sheet with one user's profile and, from the friendship state that
 * SocialProfileViewModel loads, lets the viewer add or remove that user as a friend.
 * SocialProfileSheet works out whether the profile is the viewer's own and whether it has a usable
 * id. It asks the view model to open the profile and renders from the state it returns, while
 * one-off toast actions are handled as they arrive. The header and avatar draw the name and
 * presence, and SocialProfileRelationshipActions picks the controls for each relationship status.
 * Removal goes through a local confirmation dialog before the view model is called.
 */
package com.example.tripforfun

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import java.util.Locale
import pro.respawn.flowmvi.compose.dsl.subscribeConsume

/**
 * Profile data from the caller is a first guess, and the loaded profile is preferred once it
 * exists. The sheet never closes itself: the caller must stop composing it when onDismiss fires.
 */
@Composable
fun SocialProfileSheet(
    profile: RemoteAuthor,
    currentUserId: String?,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // A userId that is null, empty or only whitespace becomes null, so " u1 " becomes "u1" while "
    // " becomes null; null leads to the unknown-relationship card and no relationship load.
    val normalizedProfileId = profile.userId?.trim()?.takeIf { it.isNotBlank() }
    // currentUserId is compared untrimmed; callers pass it once the session is known.
    val isSelf = normalizedProfileId != null && normalizedProfileId == currentUserId
    // Holds the trimmed id when there is one and falls back to the display name, or an empty
    // string, only without an id; it is used only to build the view model key.
    val profileDisplayName = normalizedProfileId ?: profile.displayName.orEmpty()
    // One view model per opened profile
    val viewModel: SocialProfileViewModel = viewModel(
        factory = SocialProfileViewModel.Factory(context),
        key = "social-profile-${profileDisplayName}"
    )
    // State is collected for rendering, while ShowToast actions are consumed once and localized
    // with the current context when they arrive, so they are not part of the state.
    val state by viewModel.subscribeConsume { action ->
        when (action) {
            is SocialProfileAction.ShowToast -> {
                Toast.makeText(context, action.message.localized(context), Toast.LENGTH_SHORT).show()
            }
        }
    }
    // Plain remember, so an open confirmation dialog is lost on configuration change.
    var showRemoveConfirm by remember { mutableStateOf(false) }

    // Keyed on id and viewer, so open runs on first composition and again if either changes, for
    // example once currentUserId arrives; the flag asks for a relationship load only for another
    // user's profile with an id.
    LaunchedEffect(normalizedProfileId, currentUserId) {
        viewModel.open(profile, !isSelf && normalizedProfileId != null)
    }

    if (showRemoveConfirm) {
        // Confirming closes the dialog before calling removeFriend, and the confirm button is
        // disabled while a mutation runs, so a second removal cannot be started from here.
        AlertDialog(
            onDismissRequest = { showRemoveConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveConfirm = false
                        viewModel.removeFriend()
                    },
                    enabled = !state.isMutating
                ) {
                    Text(stringResource(R.string.friends_remove_friend))
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveConfirm = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.friends_remove_confirm_title)) },
            text = {
                Text(stringResource(R.string.friends_remove_message, state.displayName()))
            }
        )
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                text = stringResource(R.string.friends_profile_sheet_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            val displayName = state.displayName()
            // The avatar URL falls back to the caller's copy so an image shows before loading
            // ends; with no relationship loaded, presence is a default FriendPresence().
            SocialProfileHeader(
                displayName = displayName,
                avatarUrl = state.profile?.avatarUrl ?: profile.avatarUrl,
                presence = state.relationship?.presence ?: FriendPresence()
            )

            // The order matters: the self check comes first, so the viewer's own profile never
            // shows friend actions or errors, and a missing id comes next because no relationship
            // can be fetched without one.
            if (isSelf) {
                SocialProfileStatusCard(stringResource(R.string.friends_profile_sheet_you))
            } else if (normalizedProfileId == null) {
                SocialProfileStatusCard(stringResource(R.string.friends_relationship_unknown))
            } else {
                // Errors appear above the actions instead of replacing them, so retry and add stay
                // reachable.
                state.errorMessage?.let { message ->
                    Text(
                        text = message.localized(context),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
                // A missing relationship is passed as UNKNOWN, which lands in the retry branch
                // below.
                SocialProfileRelationshipActions(
                    relationship = state.relationship?.status ?: FriendRelationshipStatus.UNKNOWN,
                    isLoading = state.isLoading,
                    isMutating = state.isMutating,
                    onRefresh = viewModel::refresh,
                    onSendFriendRequest = viewModel::sendFriendRequest,
                    onRemoveFriend = { showRemoveConfirm = true }
                )
            }
        }
    }
}

@Composable
private fun SocialProfileHeader(
    displayName: String,
    avatarUrl: String?,
    presence: FriendPresence
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SocialProfileAvatar(displayName = displayName, avatarUrl = avatarUrl, presence = presence)
        // weight(1f) gives the text column the width left after the avatar, so a long name is cut
        // with an ellipsis instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = displayName,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = presence.localizedLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Draws a fixed 58dp circle: either the remote image or a letter placeholder, with a 14dp presence
 * dot at the bottom end in both cases.
 */
@Composable
internal fun SocialProfileAvatar(
    displayName: String,
    avatarUrl: String?,
    presence: FriendPresence
) {
    Box(
        modifier = Modifier.size(58.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // A null or blank URL skips the network load and shows the name's first letter.
        if (avatarUrl.isNullOrBlank()) {
            // Locale.ROOT keeps the case mapping the same on every device locale, so "anna" gives
            // "A"; an empty name gives null.
            val initial = displayName.firstOrNull()?.toString()?.uppercase(Locale.ROOT)
            Surface(
                modifier = Modifier.size(58.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                shape = CircleShape
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Null or blank initials become "?", so " Bob", whose first character is a
                    // space, shows "?".
                    Text(
                        text = initial.orEmpty().ifBlank { "?" },
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        } else {
            AsyncImage(
                model = avatarUrl,
                contentDescription = stringResource(R.string.friends_avatar_content_description, displayName),
                modifier = Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop
            )
        }

        // Drawn after the image so it sits on top, and the 2dp surface-coloured border separates
        // the dot from the avatar.
        Surface(
            modifier = Modifier
                .size(14.dp)
                .align(Alignment.BottomEnd),
            color = presence.indicatorColor(),
            shape = CircleShape,
            border = BorderStroke(2.dp, MaterialTheme.colorScheme.surface)
        ) {}
    }
}

/**
 * Exactly one branch renders, and loading is checked first, so a stale status stays hidden during
 * a refresh. UNKNOWN, and any status not listed, falls to the retry branch.
 */
@Composable
private fun SocialProfileRelationshipActions(
    relationship: FriendRelationshipStatus,
    isLoading: Boolean,
    isMutating: Boolean,
    onRefresh: () -> Unit,
    onSendFriendRequest: () -> Unit,
    onRemoveFriend: () -> Unit
) {
    when {
        isLoading -> {
            SocialProfileStatusCard(
                text = stringResource(R.string.friends_relationship_loading),
                showProgress = true
            )
        }

        relationship == FriendRelationshipStatus.NONE -> {
            // While a request runs, the button is disabled and its label changes, so it cannot
            // send a duplicate request.
            Button(
                onClick = onSendFriendRequest,
                enabled = !isMutating,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Outlined.PersonAdd, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text(
                    if (isMutating) {
                        stringResource(R.string.common_working)
                    } else {
                        stringResource(R.string.friends_add_friend)
                    }
                )
            }
        }

        relationship == FriendRelationshipStatus.PENDING_OUTGOING -> {
            // A disabled button with a no-op click, used only as a label; there is no cancel
            // action here.
            OutlinedButton(
                onClick = {},
                enabled = false,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.friends_outgoing_request_state)) }
        }

        relationship == FriendRelationshipStatus.PENDING_INCOMING -> {
            // An incoming request is only reported; this sheet offers no way to accept it.
            SocialProfileStatusCard(stringResource(R.string.friends_incoming_request_state))
        }

        relationship == FriendRelationshipStatus.FRIENDS -> {
            SocialProfileStatusCard(
                text = stringResource(R.string.friends_already_friends),
                icon = {
                    Icon(
                        Icons.Outlined.PersonRemove,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                }
            )
            // The click only opens the caller's confirmation dialog; the removal itself happens
            // there.
            OutlinedButton(
                onClick = onRemoveFriend,
                enabled = !isMutating,
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Outlined.PersonRemove, contentDescription = null)
                Spacer(Modifier.size(8.dp))
                Text(
                    if (isMutating) {
                        stringResource(R.string.common_working)
                    } else {
                        stringResource(R.string.friends_remove_friend)
                    }
                )
            }
        }

        else -> {
            SocialProfileStatusCard(stringResource(R.string.friends_relationship_unknown))
            // Retry calls the view model's refresh, which is the only way out of the unknown state
            // from this sheet.
            OutlinedButton(
                onClick = onRefresh,
                enabled = !isMutating,
                modifier = Modifier.fillMaxWidth()
            ) { Text(stringResource(R.string.common_retry)) }
        }
    }
}

/**
 * When both a spinner and an icon are given, only the spinner shows because showProgress is
 * checked first.
 */
@Composable
private fun SocialProfileStatusCard(
    text: String,
    showProgress: Boolean = false,
    icon: (@Composable () -> Unit)? = null
) {
    // The 0.7 alpha lets the sheet's background show through the card.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f),
        shape = RoundedCornerShape(8.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            when {
                showProgress -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp
                )
                icon != null -> icon()
            }
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Uses the trimmed name of the loaded profile, or a generic traveler label while the profile is
 * unloaded or its name is blank. The header, avatar and removal dialog all share it.
 */
@Composable
private fun SocialProfileUiState.displayName(): String {
    return profile?.displayName?.trim()?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.feed_author_traveler)
}

/**
 * The when has no else, so it covers every presence status and fails to compile if a status is
 * added without a label; it is internal so other screens can reuse it.
 */
@Composable
internal fun FriendPresence.localizedLabel(): String {
    return when (status) {
        FriendPresenceStatus.ONLINE -> stringResource(R.string.friends_presence_online)
        FriendPresenceStatus.RECENTLY_ACTIVE -> stringResource(R.string.friends_presence_recently_active)
        FriendPresenceStatus.OFFLINE -> stringResource(R.string.friends_presence_offline)
        FriendPresenceStatus.UNKNOWN -> stringResource(R.string.friends_presence_unknown)
    }
}

/**
 * Each status maps to a fixed ARGB constant rather than a theme colour, so the dot looks the same
 * in light and dark themes.
 */
@Composable
private fun FriendPresence.indicatorColor(): Color {
    return when (status) {
        FriendPresenceStatus.ONLINE -> Color(0xFF22C55E)
        FriendPresenceStatus.RECENTLY_ACTIVE -> Color(0xFFF59E0B)
        FriendPresenceStatus.OFFLINE -> Color(0xFF94A3B8)
        FriendPresenceStatus.UNKNOWN -> Color(0xFFCBD5E1)
    }
}
