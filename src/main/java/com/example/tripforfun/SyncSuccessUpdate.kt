/*
 * Reducer for a successful sync: it ends syncing, stores the summary and data access, and clears
 * both the sign-in flag and the error.
 */
package com.example.tripforfun

class SyncSuccessUpdate(
    private val result: Result<UserSyncLocalSummary>,
    private val localDataAccess: LocalUserDataAccess
) : suspend (ProfileUiState) -> ProfileUiState {

    override suspend fun invoke(state: ProfileUiState): ProfileUiState {

        // getOrThrow rethrows the stored failure if the result holds one, so no updated state is
        // returned in that case.
        val summary = result.getOrThrow()

        return state.copy(
            isSyncingUserData = false,
            userSyncSummary = summary,
            userSyncNeedsSignIn = false,
            localDataAccess = localDataAccess,
            errorMessage = null
        )
    }
}
