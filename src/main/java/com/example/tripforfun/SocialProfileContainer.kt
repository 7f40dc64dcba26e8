/*
 * Drives a social profile screen as a FlowMVI store, turning intents to open a profile, refresh
 * it, send a friend request or remove a friend into SocialProfileUiState updates and one-off toast
 * actions. Open has to come first, because the other handlers read the profile's userId from
 * current state and quietly return when it is missing or blank. Repository calls run on
 * Dispatchers.IO and return Result values. A failure sets an error message and keeps the previous
 * relationship. The loading and mutating flags are set before each call and cleared after it, and
 * recover clears both if anything throws.
 */
package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

class SocialProfileContainer(
    context: Context,
    private val repository: FriendsRepository = FriendsRepository(),
) : Container<SocialProfileUiState, SocialProfileIntent, SocialProfileAction> {
    private val appContext = context.applicationContext

    override val store: Store<SocialProfileUiState, SocialProfileIntent, SocialProfileAction> =
        store(SocialProfileUiState()) {
            configure {
                debuggable = BuildConfig.DEBUG
                name = "SocialProfileStore"
            }

            // Any exception that escapes a handler ends up here, so the UI never stays stuck in a
            // loading or mutating state.
            recover { error ->
                updateState {
                    copy(
                        isLoading = false,
                        isMutating = false,
                        errorMessage = FriendsMessage.RelationshipLoadFailed,
                    )
                }
                // Returning null marks the error as handled, so the store keeps running instead of
                // rethrowing it.
                null
            }

            reduce { intent ->
                when (intent) {
                    is SocialProfileIntent.Open -> open(intent.profile, intent.loadRelationship)
                    SocialProfileIntent.Refresh -> refresh()
                    SocialProfileIntent.SendFriendRequest -> sendFriendRequest()
                    SocialProfileIntent.RemoveFriend -> removeFriend()
                }
            }
        }

    /**
     * A null profile, or one whose normalized userId is blank such as "  ", is stored as it is,
     * with an error and no load. Otherwise any earlier relationship is dropped so a previous
     * profile's data is not shown, and refresh runs at once when loadRelationship is true.
     */
    suspend fun PipelineContext<SocialProfileUiState, SocialProfileIntent, SocialProfileAction>.open(
        profile: RemoteAuthor?,
        loadRelationship: Boolean,
    ) {
        val cleanProfile = profile?.normalizedForSocialProfile()
        val userId = cleanProfile?.userId
        if (userId.isNullOrBlank()) {
            updateState {
                copy(
                    profile = cleanProfile,
                    relationship = null,
                    isLoading = false,
                    isMutating = false,
                    errorMessage = FriendsMessage.RelationshipLoadFailed,
                )
            }
            return
        }
        updateState {
            copy(
                profile = cleanProfile,
                relationship = null,
                isLoading = loadRelationship,
                isMutating = false,
                errorMessage = null,
            )
        }
        if (loadRelationship) {
            refresh()
        }
    }

    suspend fun PipelineContext<SocialProfileUiState, SocialProfileIntent, SocialProfileAction>.refresh() {
        val snapshot = snapshot() ?: return
        val userId = snapshot.profile?.userId?.trim()?.takeIf { it.isNotBlank() } ?: return
        updateState { copy(isLoading = true, errorMessage = null) }
        // The repository call gives back a Result, so a failure arrives as a value and does not
        // reach recover.
        val result = withContext(Dispatchers.IO) { repository.getRelationship(userId) }
        // On failure the previous relationship is kept and only the error message changes; on
        // success the fetched relationship replaces it.
        updateState {
            copy(
                relationship = result.getOrNull() ?: relationship,
                isLoading = false,
                errorMessage = if (result.isFailure) FriendsMessage.RelationshipLoadFailed else null,
            )
        }
    }

    suspend fun PipelineContext<SocialProfileUiState, SocialProfileIntent, SocialProfileAction>.sendFriendRequest() {
        val snapshot = snapshot() ?: return
        val userId = snapshot.profile?.userId?.trim()?.takeIf { it.isNotBlank() } ?: return
        // Reads isMutating from current state and drops the intent while another send or remove is
        // still marked in progress, so a repeated tap does not start a second call.
        var alreadyMutating = false
        withState { alreadyMutating = isMutating }
        if (alreadyMutating) return
        updateState { copy(isMutating = true, errorMessage = null) }
        val result = withContext(Dispatchers.IO) { repository.sendFriendRequest(userId) }
        updateState {
            copy(
                relationship = result.getOrNull() ?: relationship,
                isMutating = false,
                errorMessage = if (result.isFailure) FriendsMessage.ActionFailed else null,
            )
        }
        // The toast is sent after the state update, with RequestSent on success and ActionFailed
        // otherwise.
        action(SocialProfileAction.ShowToast(if (result.isSuccess) FriendsMessage.RequestSent else FriendsMessage.ActionFailed))
    }

    suspend fun PipelineContext<SocialProfileUiState, SocialProfileIntent, SocialProfileAction>.removeFriend() {
        val snapshot = snapshot() ?: return
        val userId = snapshot.profile?.userId?.trim()?.takeIf { it.isNotBlank() } ?: return
        var alreadyMutating = false
        withState { alreadyMutating = isMutating }
        if (alreadyMutating) return
        updateState { copy(isMutating = true, errorMessage = null) }
        val result = withContext(Dispatchers.IO) { repository.removeFriend(userId) }
        updateState {
            copy(
                relationship = if (result.isSuccess) {
                    FriendRelationship(
                        userId = userId,
                        status = FriendRelationshipStatus.NONE,
                        presence = relationship?.presence ?: FriendPresence(),
                    )
                } else {
                    relationship
                },
                isMutating = false,
                errorMessage = if (result.isFailure) FriendsMessage.ActionFailed else null,
            )
        }
        action(SocialProfileAction.ShowToast(if (result.isSuccess) FriendsMessage.FriendRemoved else FriendsMessage.ActionFailed))
    }

    // Reads the current state once through withState.
    private suspend fun PipelineContext<SocialProfileUiState, SocialProfileIntent, SocialProfileAction>.snapshot(): SocialProfileUiState? {
        var value: SocialProfileUiState? = null
        withState { value = this }
        return value
    }
}
