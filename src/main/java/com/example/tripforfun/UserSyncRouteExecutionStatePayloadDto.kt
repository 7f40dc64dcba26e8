/*
 * Serializable record of the active and last execution ids and their payload JSON strings, stamped
 * with updatedAtMs.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only updatedAtMs has no default, so decoding requires it and leaves the other fields optional.
 */
@Serializable
internal data class UserSyncRouteExecutionStatePayloadDto(
    val ver: Int = 1,
    val activeExecutionId: String? = null,
    val lastExecutionId: String? = null,
    val activePayloadJson: String? = null,
    val lastPayloadJson: String? = null,
    val updatedAtMs: Long,
)
