package com.example.tripforfun

import io.github.jan.supabase.auth.user.UserInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun UserInfo.toAuthAccountSnapshot(): AuthAccountSnapshot {
    val metadata = userMetadata
    return AuthAccountSnapshot(
        userId = id.trim().takeIf { it.isNotBlank() },
        email = email?.trim()?.takeIf { it.isNotBlank() },
        displayName = metadata.firstMetadataText("display_name", "full_name", "name"),
        avatarUrl = metadata.firstMetadataText("avatar_url"),
        hasUserId = id.isNotBlank(),
    )
}

internal fun JsonObject?.toStringMap(): Map<String, String>? {
    val result = this
        ?.mapNotNull { (key, value) ->
            value.cleanMetadataText()?.let { key to it }
        }
        ?.toMap()
        .orEmpty()
    // Returns null rather than an empty map when no value has usable text.
    return result.takeIf { it.isNotEmpty() }
}

private fun JsonObject?.firstMetadataText(vararg keys: String): String? {
    val metadata = this ?: return null
    // Earlier keys win, so display_name is used before full_name or name.
    return keys.firstNotNullOfOrNull { key ->
        metadata[key].cleanMetadataText()
    }
}

/**
 * JsonNull and the text "null" both count as absent. Objects and arrays become their JSON text.
 * Surrounding whitespace and quotes are removed, so " \"Ann\" " gives Ann.
 */
private fun JsonElement?.cleanMetadataText(): String? = this.let { element ->
    when (element) {
        null -> null
        is JsonPrimitive -> element.contentOrNull ?: element.toString()
        else -> element.toString()
    }
}?.trim()?.trim('"')?.takeIf { it.isNotBlank() && it != "null" }

internal fun defaultServerAuthRemoteDataSource(): ServerAuthRemoteDataSource =
    KtorServerAuthRemoteDataSource(
        client = SharedHttpClientProvider.client,
        baseUrl = TripForFunRuntimeConfig.apiBaseUrl,
    )
