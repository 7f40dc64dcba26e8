package com.example.tripforfun

/**
 * The signed-in user's profile as read from the auth metadata; name and avatar may be unset.
 */
data class UserProfile(
    val id: String,
    val displayName: String?,
    val avatarUrl: String?,
)
