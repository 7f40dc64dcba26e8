/*
 * Holds a camera capture target as plain values; toUri gives null instead of throwing when parsing
 * fails.
 */
package com.example.tripforfun

import android.net.Uri

data class MediaCaptureRequest(
    val uriString: String,
    val filePath: String? = null,
    val displayName: String? = null,
    val startedAtMillis: Long? = null,
    val isMediaStore: Boolean = false
) {
    fun toUri(): Uri? = runCatching { Uri.parse(uriString) }.getOrNull()
}
