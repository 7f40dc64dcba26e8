/*
 * Wraps a local-data access status with optional owner and current user ids; each flag tests one
 * status value.
 */
package com.example.tripforfun

data class LocalUserDataAccess(
    val status: LocalUserDataAccessStatus,
    val ownerUserId: String? = null,
    val currentUserId: String? = null
) {
    val canReadLocalData: Boolean
        get() = status == LocalUserDataAccessStatus.ALLOWED

    val isBlockedForCurrentUser: Boolean
        get() = status == LocalUserDataAccessStatus.BLOCKED_DIFFERENT_OWNER
}
