/*
 * Shows a remote image in a box filled with a background colour, where the user can pinch to zoom,
 * drag to pan and double-tap to toggle zoom. The transform and tap handlers write the shared scale
 * and offset state, and the image's graphics layer reads it, so each change redraws the image.
 */
package com.example.tripforfun

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun ZoomableAsyncImage(
    imageUrl: String?,
    contentDescription: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    backgroundColor: Color = Color.Black
) {
    // Keyed on imageUrl so that a new image starts unzoomed at scale 1 with zero offset.
    val scale = remember(imageUrl) { mutableFloatStateOf(1f) }
    val offset = remember(imageUrl) { mutableStateOf(Offset.Zero) }

    // Zoom multiplies and is clamped to 1..4; for example, scale 3 with zoomChange 2 gives 4. At
    // scale 1 the offset snaps back to zero, so an unzoomed image cannot be dragged.
    val state = rememberTransformableState { zoomChange, panChange, _ ->
        val newScale = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
        scale.floatValue = newScale
        offset.value = if (newScale == 1f) Offset.Zero else offset.value + panChange
    }

    Box(
        modifier = modifier
            .background(backgroundColor)
            .pointerInput(imageUrl) {
                // Any zoom above 1 resets to 1 and zero offset. Otherwise the scale jumps to 2.2
                // and the offset is left alone, since at scale 1 it is already zero.
                detectTapGestures(
                    onDoubleTap = {
                        if (scale.floatValue > 1f) {
                            scale.floatValue = 1f
                            offset.value = Offset.Zero
                        } else {
                            scale.floatValue = 2.2f
                        }
                    }
                )
            }
            .transformable(state = state),
        contentAlignment = Alignment.TopStart
    ) {
        val context = LocalContext.current
        val request = ImageRequest.Builder(context)
            .data(imageUrl)
            .size(1600, 1600) // evita decodificar imagem original gigante
            .crossfade(true)
            .build()

        // The graphics layer changes only drawing, not layout, so the image keeps its full size
        // and scales about its centre.
        AsyncImage(
            model = request,
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale.floatValue,
                    scaleY = scale.floatValue,
                    translationX = offset.value.x,
                    translationY = offset.value.y
                ),
            contentScale = contentScale
        )
    }
}
