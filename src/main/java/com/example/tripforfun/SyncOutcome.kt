package com.example.tripforfun

/**
 * How one publish queue item ended in a sync run. Retryable failures and waits for sign-in leave
 * the item queued for a later run.
 */
internal enum class SyncOutcome {
    SUCCESS,
    SKIPPED,
    RETRYABLE_FAILURE,
    NON_RETRYABLE_FAILURE,
    WAITING_FOR_AUTH,
}
