package com.example.tripforfun

private enum class UserSyncOperationOutcome {
    SUCCESS,
    RETRYABLE_FAILURE,
    NON_RETRYABLE_FAILURE,
    SKIPPED
}

/**
 * serverRevision defaults to null, so results without a revision can omit it.
 */
private data class UserSyncOperationSyncResult(
    val outcome: UserSyncOperationOutcome,
    val serverRevision: Long? = null
)
