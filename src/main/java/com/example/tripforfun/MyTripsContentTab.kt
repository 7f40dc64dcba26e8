/*
 * Lists the two tabs a SelectTab intent can switch between.
 */
package com.example.tripforfun

enum class MyTripsContentTab {
    TRIPS,
    PLACES,
}
