package com.example.tripforfun

/**
 * authRequired is set only for the exact code USER_SYNC_AUTH_REQUIRED.
 */
internal fun MyTripsUiState.withSyncError(
    code: String,
    summary: UserSyncLocalSummary,
    access: LocalUserDataAccess
): MyTripsUiState =
    copy(
        error = null,
        isSyncing = false,
        syncSummary = summary,
        authRequired = code == "USER_SYNC_AUTH_REQUIRED",
        access = access,
    )
