/*
 * Contributor entry with key, name, nullable trip title and an Int contribution count.
 */
package com.example.tripforfun

internal data class PlaceContributorSeed(
    val key: String,
    val name: String,
    val tripTitle: String?,
    val contributionCount: Int,
)
