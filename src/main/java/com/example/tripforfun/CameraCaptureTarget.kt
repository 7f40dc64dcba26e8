/*
 * Describes where a capture is written: its URI, an optional backing file, a MediaStore flag and
 * display name, and a timestamp taken at construction.
 */
package com.example.tripforfun

import android.net.Uri
import java.io.File

data class CameraCaptureTarget(
    val uri: Uri,
    val file: File? = null,
    val isMediaStore: Boolean = false,
    val displayName: String? = null,
    val createdAtMillis: Long = System.currentTimeMillis()
)
