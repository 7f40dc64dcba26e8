/*
 * Reducer for a failed user-data sync: it ends syncing, stores the given summary and data access,
 * and turns the failure code into a message.
 */
package com.example.tripforfun

class SyncFailureUpdate(
    private val summary: UserSyncLocalSummary,
    private val code: String?,
    private val localDataAccess: LocalUserDataAccess
) : suspend (ProfileUiState) -> ProfileUiState {

    override suspend fun invoke(state: ProfileUiState): ProfileUiState {

        // Only USER_SYNC_AUTH_REQUIRED sets the sign-in flag and gives LoginAgain; the
        // owner-mismatch code gives SyncBlockedForAccount, and null or any other code gives
        // SyncFailed.
        return state.copy(
            isSyncingUserData = false,
            userSyncSummary = summary,
            userSyncNeedsSignIn = code == "USER_SYNC_AUTH_REQUIRED",
            localDataAccess = localDataAccess,
            errorMessage = when (code) {
                "USER_SYNC_AUTH_REQUIRED" ->
                    ProfileMessage.LoginAgain
                "USER_SYNC_LOCAL_OWNER_MISMATCH" ->
                    ProfileMessage.SyncBlockedForAccount
                else -> ProfileMessage.SyncFailed
            }
        )
    }
}
