/*
 * Names the three kinds an overlay action button can be.
 */
package com.example.tripforfun

internal enum class CarMapActionOverlayButtonType {
    RECORDING,
    ADD_POI,
    INFO
}
