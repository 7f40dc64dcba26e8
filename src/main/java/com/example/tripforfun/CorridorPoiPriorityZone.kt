/*
 * Private enum that links each corridor priority zone to string resources for its title and
 * description.
 */
package com.example.tripforfun

private enum class CorridorPoiPriorityZone(
    val titleResId: Int,
    val descriptionResId: Int
) {
    ROUTE_CORE(
        titleResId = R.string.architect_corridor_core_title,
        descriptionResId = R.string.architect_corridor_core_body
    ),
    WORTH_DETOUR(
        titleResId = R.string.architect_corridor_detour_title,
        descriptionResId = R.string.architect_corridor_detour_body
    ),
    WIDE_DISCOVERY(
        titleResId = R.string.architect_corridor_wide_title,
        descriptionResId = R.string.architect_corridor_wide_body
    )
}
