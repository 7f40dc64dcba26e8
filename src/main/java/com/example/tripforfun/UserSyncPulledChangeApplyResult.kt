/*
 * Counts applied pulled changes and keeps deferred ones, which default to empty.
 */
package com.example.tripforfun

internal data class UserSyncPulledChangeApplyResult(
    val appliedChanges: Int,
    val deferredChanges: List<UserSyncChangeDto> = emptyList()
)
