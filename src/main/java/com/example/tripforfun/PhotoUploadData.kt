/*
 * Pairs a Ktor ByteReadChannel with a Long size for a photo upload.
 */
package com.example.tripforfun

import io.ktor.utils.io.ByteReadChannel

internal data class PhotoUploadData(
    val stream: ByteReadChannel,
    val size: Long
)
