/*
 * Defines the possible travel party kinds, including an UNSPECIFIED value.
 */
package com.example.tripforfun

enum class TravelParty {
    UNSPECIFIED, SOLO, COUPLE, FAMILY, FRIENDS
}
