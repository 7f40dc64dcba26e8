/*
 * Same shape as PhotoUploadData, a ByteReadChannel and its Long size, but a separate type.
 */
package com.example.tripforfun

import io.ktor.utils.io.ByteReadChannel

internal data class PlacePhotoUploadData(
    val stream: ByteReadChannel,
    val size: Long,
)
