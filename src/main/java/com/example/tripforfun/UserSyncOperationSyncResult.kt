/*
 * Outcome of handling one sync operation, with an optional server revision that defaults to null.
 */
package com.example.tripforfun

internal enum class UserSyncOperationOutcome {
    SUCCESS,
    RETRYABLE_FAILURE,
    NON_RETRYABLE_FAILURE,
    SKIPPED
}

internal data class UserSyncOperationSyncResult(
    val outcome: UserSyncOperationOutcome,
    val serverRevision: Long? = null
)
