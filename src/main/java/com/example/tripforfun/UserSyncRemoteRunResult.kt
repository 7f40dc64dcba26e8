/*
 * Tallies one remote sync run with the local summary; hasFailures is true when either failure
 * count is positive.
 */
package com.example.tripforfun

data class UserSyncRemoteRunResult(
    val processedOperations: Int,
    val retryableFailures: Int,
    val nonRetryableFailures: Int,
    val summary: UserSyncLocalSummary,
    val pulledChanges: Int = 0,
) {
    val hasFailures: Boolean
        get() = retryableFailures > 0 || nonRetryableFailures > 0
}
