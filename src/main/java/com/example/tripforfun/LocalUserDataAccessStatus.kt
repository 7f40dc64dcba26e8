/*
 * Outcomes of the owner check: allowed, signed out, or owned by another user.
 */
package com.example.tripforfun

enum class LocalUserDataAccessStatus {
    ALLOWED,
    SIGNED_OUT,
    BLOCKED_DIFFERENT_OWNER,
}
