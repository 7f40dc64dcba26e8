/*
 * Immutable snapshot of the profile screen that the FlowMVI store holds and emits, changed by
 * copying it with new field values.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

data class ProfileUiState(
    val isLoading: Boolean = true,
    val accountUserId: String? = null,
    val displayName: String = "---",
    val email: String = "---",
    val avatarUrl: String? = null,
    val isUploadingAvatar: Boolean = false,
    val isExportingCrashReport: Boolean = false,
    val isSubmittingFeedback: Boolean = false,
    val isSyncingUserData: Boolean = false,
    val userSyncSummary: UserSyncLocalSummary? = null,
    val userSyncNeedsSignIn: Boolean = false,
    val localDataAccess: LocalUserDataAccess? = null,
    val errorMessage: ProfileMessage? = null,
) : MVIState
