package com.example.tripforfun

/**
 * The signed-in user's profile as ProfileRepository reads it from the auth metadata.
 */
data class UserProfile(
    val id: String,
    val displayName: String?,
    val avatarUrl: String?,
)
