/*
 * Describes one top rail chip: its label, whether it is selected, and three optional targets, each
 * null by default.
 */
package com.example.tripforfun

data class TopRailChipSpec(
    val text: String,
    val selected: Boolean = false,
    val exploreMode: TripArchitectExploreMode? = null,
    val criteriaSection: TripArchitectCriteriaSection? = null,
    val contentCategory: TripArchitectContentCategory? = null
)
