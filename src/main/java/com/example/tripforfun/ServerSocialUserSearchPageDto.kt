/*
 * One search-results page; absent fields decode as empty list and null cursor.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerSocialUserSearchPageDto(
    val users: List<ServerSocialUserSearchResultDto> = emptyList(),
    val nextCursor: String? = null,
)
