/*
 * Holds three nullable author fields for kotlinx.serialization; any field missing from the input
 * decodes to null.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class RemoteAuthor(
    val userId: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
)
