/*
 * Cleans a RemoteAuthor for the social profile. userId, displayName and avatarUrl are trimmed, and
 * a blank displayName or avatarUrl becomes null. If userId is missing or blank, the function
 * returns null instead of a copy.
 */
@file:JvmName("SocialProfileViewModelKt")

package com.example.tripforfun

internal fun RemoteAuthor.normalizedForSocialProfile(): RemoteAuthor? {
    val cleanUserId = userId?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val cleanDisplayName = displayName?.trim()?.takeIf { it.isNotBlank() }
    val cleanAvatarUrl = avatarUrl?.trim()?.takeIf { it.isNotBlank() }

    return copy(
        userId = cleanUserId,
        displayName = cleanDisplayName,
        avatarUrl = cleanAvatarUrl
    )
}
