package com.example.tripforfun

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest

/** An image request for a feed photo, decoded no larger than the given size in dp. */
@Composable
fun feedImageRequest(imageUrl: String?, maxWidthDp: Int, maxHeightDp: Int): ImageRequest {
    val context = LocalContext.current
    val density = LocalDensity.current
    return remember(imageUrl, maxWidthDp, maxHeightDp, density) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            .size(with(density) { maxWidthDp.dp.roundToPx() }, with(density) { maxHeightDp.dp.roundToPx() })
            .crossfade(true)
            .build()
    }
}
