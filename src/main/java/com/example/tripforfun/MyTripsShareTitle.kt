/*
 * Lists two share choices: raw GPX and edited GPX.
 */
package com.example.tripforfun

enum class MyTripsShareTitle {
    RawGpx,
    EditedGpx,
}
