/*
 * Serializable sync manifest holding a revision number, counts, quota state and an optional
 * generatedAt string.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding still succeeds when a key is absent.
 */
@Serializable
data class UserSyncManifestDto(
    val serverRevision: Long = 0L,
    val counts: UserSyncCountsDto = UserSyncCountsDto(),
    val quota: UserSyncQuotaStateDto = UserSyncQuotaStateDto(),
    val generatedAt: String? = null
)
