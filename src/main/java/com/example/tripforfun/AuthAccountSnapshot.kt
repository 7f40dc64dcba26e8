/*
 * Immutable snapshot of account and sign-in state with a derived display name and two preset
 * instances.
 */
package com.example.tripforfun

data class AuthAccountSnapshot(
    val userId: String? = null,
    val email: String? = null,
    val metadataDisplayName: String? = null,
    val avatarUrl: String? = null,
    val isAuthenticated: Boolean = false,
    val isInitializing: Boolean = false
) {
    val preferredDisplayName: String?
        get() = metadataDisplayName
            ?: email
                ?.substringBefore('@')
                ?.trim()
                ?.takeIf { it.isNotBlank() }

    companion object {
        val SignedOut = AuthAccountSnapshot()
        val Initializing = AuthAccountSnapshot(isInitializing = true)
    }
}
