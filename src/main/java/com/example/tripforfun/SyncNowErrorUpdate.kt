/*
 * Builds the state after a failed sync by clearing the database error and the syncing flag, and
 * storing the given summary and access.
 */
package com.example.tripforfun

internal fun MyTripsUiState.withSyncError(
    code: String,
    summary: UserSyncLocalSummary,
    access: LocalUserDataAccess
): MyTripsUiState =
    copy(
        dbError = null,
        isSyncingUserData = false,
        userSyncSummary = summary,
        userSyncNeedsSignIn = code == "USER_SYNC_AUTH_REQUIRED",
        localDataAccess = access,
    )
