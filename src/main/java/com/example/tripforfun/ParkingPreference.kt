/*
 * Four parking choices. Being an enum, a value holds exactly one of them.
 */
package com.example.tripforfun

enum class ParkingPreference {
    CLOSEST,
    EASIEST_WITH_KIDS,
    COVERED,
    FREE_OR_LOW_COST
}
