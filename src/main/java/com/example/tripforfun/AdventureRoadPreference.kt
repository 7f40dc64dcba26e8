/*
 * Four choices for using adventure roads, declared in order from DISABLED to MAJORITY.
 */
package com.example.tripforfun

enum class AdventureRoadPreference {
    DISABLED,
    IF_WORTH_IT,
    PREFER,
    MAJORITY,
}
