/*
 * Holds one comment on a feed object as sent by the server; each field has a default, so JSON
 * missing any key still decodes.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Timestamps stay as unparsed strings, and null means the server omitted them.
 */
@Serializable
data class ServerFeedCommentDto(
    val commentId: String = "",
    val objectType: String = "",
    val objectId: String = "",
    val author: RemoteAuthor = RemoteAuthor(),
    val body: String = "",
    val status: String = "",
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null
)
