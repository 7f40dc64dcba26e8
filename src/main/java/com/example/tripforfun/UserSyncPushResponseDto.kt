/*
 * Push response payload; every field has a default, so an empty JSON object decodes to revision 0,
 * empty lists and a default quota state.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class UserSyncPushResponseDto(
    val serverRevision: Long = 0L,
    val accepted: List<UserSyncAcceptedChangeDto> = emptyList(),
    val conflicts: List<UserSyncConflictDto> = emptyList(),
    val quota: UserSyncQuotaStateDto = UserSyncQuotaStateDto()
)
