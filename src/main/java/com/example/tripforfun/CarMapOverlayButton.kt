/*
 * Pairs an overlay button kind with its on-screen rectangle.
 */
package com.example.tripforfun

import android.graphics.RectF

data class CarMapOverlayButton(
    val type: CarMapOverlayButtonType,
    val bounds: RectF
)
