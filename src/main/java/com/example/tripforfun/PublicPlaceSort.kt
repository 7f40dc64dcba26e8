/*
 * Enumerates the sort keys available for public places, one constant each.
 */
package com.example.tripforfun

enum class PublicPlaceSort {
    NEWEST,
    POPULAR,
    RECOMMENDED,
    VERIFIED,
    NEAREST,
    MOST_SAVED
}
