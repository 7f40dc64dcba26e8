/*
 * Names the two kinds of feed content: trips and places.
 */
package com.example.tripforfun

enum class FeedContentTab {
    TRIPS,
    PLACES,
}
