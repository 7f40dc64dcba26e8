/*
 * Assembles a finished profile state from an account snapshot with loading, exporting, syncing and
 * error all cleared; a missing name or avatar falls back to the profile repository, and a missing
 * name or email becomes "---".
 */
package com.example.tripforfun

internal suspend fun ProfileContainer.buildNextState(
    accountSnapshot: AuthAccountSnapshot?,
): ProfileUiState {
    // A null argument means the snapshot is fetched here instead.
    val authSnapshot = accountSnapshot ?: authRepo.accountSnapshotAfterSessionLoaded()
    val ownId = authSnapshot.userId
    val ownerCheck = localUserDataOwnerGuard.evaluate(ownId)
    val syncStatus = userDataSyncLocalRepository.refreshLocalStatus()
    return ProfileUiState(
        isLoading = false,
        accountUserId = ownId,
        displayName = authSnapshot.preferredDisplayName ?: profileRepo.resolvePreferredDisplayName() ?: "---",
        email = authSnapshot.email ?: "---",
        avatarUrl = authSnapshot.avatarUrl ?: profileRepo.resolvePreferredAvatarUrl(),
        isExportingCrashReport = false,
        isSyncingUserData = false,
        userSyncSummary = syncStatus,
        userSyncNeedsSignIn = ownId.isNullOrBlank(),
        localDataAccess = ownerCheck,
        errorMessage = null,
    )
}
