/*
 * Photos to show in a gallery, with a title and the index of the first photo to open.
 */
package com.example.tripforfun

data class FeedGallerySelection(
    val title: String,
    val photos: List<RemotePoi>,
    val initialIndex: Int,
)
