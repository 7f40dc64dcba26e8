/*
 * Pairs an overlay action button's kind with its on-screen rectangle.
 */
package com.example.tripforfun

import android.graphics.RectF

internal data class CarMapActionOverlayButton(
    val type: CarMapActionOverlayButtonType,
    val bounds: RectF
)
