/*
 * Holds a serializable snapshot of a user's sync storage quota: byte counts, usage percent and
 * exceeded or warning flags.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that omits any field.
 */
@Serializable
data class UserSyncQuotaStateDto(
    val usedBytes: Long = 0L,
    val limitBytes: Long = 0L,
    val remainingBytes: Long = 0L,
    val usagePercent: Int = 0,
    val exceeded: Boolean = false,
    val warning: Boolean = false,
    val maxMutationBytes: Long = 0L
)
