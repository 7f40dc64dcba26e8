/*
 * Page of pulled changes; absent keys decode to defaults: revision zero, no changes, no further
 * pages.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncPullPageDto(
    val serverRevision: Long = 0,
    val changes: List<UserSyncChangeDto> = emptyList(),
    val nextCursor: Long? = null,
    val hasMore: Boolean = false
)
