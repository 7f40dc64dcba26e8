/*
 * Same fields as PlaceContributorSeed, except trip labels are a single non-null String.
 */
package com.example.tripforfun

internal data class PlaceContributorSummary(
    val key: String,
    val name: String,
    val tripLabels: String,
    val contributionCount: Int,
)
