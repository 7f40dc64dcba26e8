/*
 * Summarizes one pull-and-apply pass: applied change count, optional server revision, failure
 * kind, error details.
 */
package com.example.tripforfun

internal data class UserSyncPullApplyResult(
    val appliedChanges: Int = 0,
    val serverRevision: Long? = null,
    val retryableFailure: Boolean = false,
    val nonRetryableFailure: Boolean = false,
    val errorCode: String? = null,
    val errorMessage: String? = null
)
