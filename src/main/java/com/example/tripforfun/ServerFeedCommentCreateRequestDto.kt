/*
 * Serializable request payload whose only field is the comment text, serialized under the key
 * body.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedCommentCreateRequestDto(
    val body: String,
)
