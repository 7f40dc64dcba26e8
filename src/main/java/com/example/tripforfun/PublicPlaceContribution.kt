/*
 * One contribution to a public place; only id and contribution time are required, the rest
 * nullable.
 */
package com.example.tripforfun

data class PublicPlaceContribution(
    val id: String,
    val sourceType: String?,
    val sourceTripId: String?,
    val sourceTripTitle: String?,
    val authorName: String?,
    val authorUserId: String?,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val contributedAtMillis: Long,
)
