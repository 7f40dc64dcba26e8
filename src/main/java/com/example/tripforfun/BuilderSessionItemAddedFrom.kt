/*
 * Sources an item can be added from, stored as lowercase strings.
 */
package com.example.tripforfun

enum class BuilderSessionItemAddedFrom(val value: String) {
    FEED("feed"),
    REVIEW("review"),
    BASKET("basket"),
    MANUAL("manual")
}
