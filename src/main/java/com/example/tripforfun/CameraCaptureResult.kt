/*
 * Outcome of a camera capture: a success flag plus an optional thumbnail bitmap and returned URI.
 */
package com.example.tripforfun

import android.graphics.Bitmap
import android.net.Uri

data class CameraCaptureResult(
    val success: Boolean,
    val thumbnail: Bitmap? = null,
    val returnedUri: Uri? = null
)
