/*
 * Lists the five overlay button kinds a CarMapOverlayButton can carry.
 */
package com.example.tripforfun

enum class CarMapOverlayButtonType {
    RECENTER,
    NORTH,
    ZOOM_IN,
    ZOOM_OUT,
    ROTATE
}
