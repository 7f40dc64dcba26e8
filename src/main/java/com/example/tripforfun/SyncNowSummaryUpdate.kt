/*
 * Builds the state after a sync, clearing the error, the syncing flag and the sign-in prompt.
 */
package com.example.tripforfun

internal fun MyTripsUiState.withSyncSummary(result: Result<UserSyncLocalSummary>): MyTripsUiState =
    copy(
        dbError = null,
        isSyncingUserData = false,
        userSyncSummary = result.getOrThrow(),
        userSyncNeedsSignIn = false,
    )
