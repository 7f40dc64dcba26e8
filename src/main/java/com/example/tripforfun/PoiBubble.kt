package com.example.tripforfun

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlin.math.roundToInt

/**
 * Draws a point-of-interest card with a downward tail whose tip sits just above `anchor`. `anchor`
 * is a pixel offset in the coordinate space of this composable's own box. Placement takes two
 * passes: the first uses an estimated size, then the measured size stored in `bubbleSize` triggers
 * a recomposition that repositions the card. `onPhotoClick` only matters when the POI has a photo.
 * The action button appears only when both `actionLabel` and `onActionClick` are given.
 * `actionLoadingLabel` falls back to the action label, or to an empty string when there is none.
 */
@Composable
fun AnchoredPoiBubble(
    poi: PoiPoint,
    anchor: Offset,
    onDismiss: () -> Unit,
    onPhotoClick: (() -> Unit)? = null,
    actionLabel: String? = null,
    actionLoadingLabel: String = actionLabel.orEmpty(),
    isActionLoading: Boolean = false,
    onActionClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Needed only to build the Coil image request for the photo.
    val context = LocalContext.current
    val density = LocalDensity.current
    // Used only as the photo's content description, so screen readers announce the POI rather than
    // an unnamed image.
    val displayLabel = poi.localizedDisplayLabel()
    // Both parts are required, so a label without a callback, or a callback without a label, hides
    // the button. This flag also decides whether the photo's bottom corners are rounded.
    val hasAction = actionLabel != null && onActionClick != null
    // Starts at zero and is written by `onSizeChanged` on the Surface. Each new size recomposes
    // this block, so the position math below runs again with real pixels. It holds the card's size
    // only; the tail is added separately through `tailHeightPx`.
    var bubbleSize by remember { mutableStateOf(IntSize.Zero) }

    BoxWithConstraints(modifier = modifier) {
        val maxWidthPx = constraints.maxWidth.toFloat()
        val maxHeightPx = constraints.maxHeight.toFloat()
        // Minimum gap kept between the card and every edge of the available area.
        val edgeMarginPx = with(density) { 16.dp.toPx() }
        // Must equal the 12.dp height of the tail Canvas below; otherwise the vertical placement
        // and the drawn tail disagree.
        val tailHeightPx = with(density) { 12.dp.toPx() }
        // Until the bubble has been measured, estimate its size
        val bubbleWidthPx = if (bubbleSize.width > 0) {
            bubbleSize.width.toFloat()
        } else {
            // Placeholder width for the first frame only; the real width is capped at 256.dp by
            // `widthIn` and is read back after measurement.
            with(density) { 194.dp.toPx() }
        }
        val bubbleHeightPx = if (bubbleSize.height > 0) {
            bubbleSize.height.toFloat()
        } else {
            // Placeholder height for the first frame; the real height changes with the photo,
            // note, altitude and action sections.
            with(density) { 190.dp.toPx() }
        }
        // Place the bubble centred above the anchor, kept within the edge margins
        val rawLeftPx = anchor.x - bubbleWidthPx / 2f
        // Stacks card, tail and a further 10.dp gap above the anchor. Example at density 3:
        // anchor.y 800, card 500, tail 36, gap 30 gives a top of 234 px.
        val rawTopPx = anchor.y - bubbleHeightPx - tailHeightPx - with(density) { 10.dp.toPx() }
        // The upper bound is raised to at least the margin so the range never inverts. `coerceIn`
        // would throw if it did. Example at density 3: width 1080, card 600, margin 48 gives
        // 48..432, so anchor.x 1000 (raw 700) yields 432. A card wider than 984 px is pinned at
        // 48.
        val leftPx = rawLeftPx.coerceIn(edgeMarginPx, (maxWidthPx - bubbleWidthPx - edgeMarginPx).coerceAtLeast(edgeMarginPx))
        // Same clamp vertically, with the tail height counted in the card's footprint. When the
        // anchor is near the top, the top is pushed down to the margin, so the tail tip no longer
        // lands just above the anchor.
        val topPx = rawTopPx.coerceIn(edgeMarginPx, (maxHeightPx - bubbleHeightPx - tailHeightPx - edgeMarginPx).coerceAtLeast(edgeMarginPx))
        // Tail position relative to the card's left edge, so it keeps pointing at the anchor even
        // after the card was shifted by clamping. It stays 28.dp from each side, which is the
        // 14.dp half-width plus room for the rounded corners. Example at density 3: left 432,
        // anchor.x 1000 gives 568; with a 600 px card the maximum is 516, so the tail sits at 516.
        val tailCenterX = (anchor.x - leftPx).coerceIn(with(density) { 28.dp.toPx() }, bubbleWidthPx - with(density) { 28.dp.toPx() })

        // Card and tail stack vertically, so the tail's top edge meets the card's bottom. The
        // offset lambda is read at placement time, so a change in position does not force a new
        // measurement of the content.
        Column(
            modifier = Modifier
                .offset {
                    IntOffset(
                        x = leftPx.roundToInt(),
                        y = topPx.roundToInt()
                    )
                }
                .widthIn(max = 256.dp)
        ) {
            // The size reported here is what feeds `bubbleSize`; the tail Canvas below is outside
            // this measurement.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .onSizeChanged { bubbleSize = it },
                shape = RoundedCornerShape(24.dp),
                color = PoiBubbleColor.copy(alpha = 0.96f),
                tonalElevation = 0.dp,
                shadowElevation = 7.dp
            ) {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Two header layouts follow: a photo with overlaid chips and a close button,
                    // or a compact text row when there is no photo.
                    if (poi.photoUri != null) {
                        // The bottom corners are rounded only when nothing is drawn beneath the
                        // photo. In this branch that means no note and no action, since the
                        // altitude-only section needs `photoUri` to be null.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(150.dp)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 24.dp,
                                        topEnd = 24.dp,
                                        bottomStart = if (poi.note.isBlank() && !hasAction) 24.dp else 0.dp,
                                        bottomEnd = if (poi.note.isBlank() && !hasAction) 24.dp else 0.dp
                                    )
                                )
                                .clickable(enabled = onPhotoClick != null) {
                                    // Disabled clicking when no callback is given, so the photo
                                    // gives no ripple or click feedback.
                                    onPhotoClick?.invoke()
                                }
                        ) {
                            AsyncImage(
                                model = ImageRequest.Builder(context)
                                    .data(poi.photoUri)
                                    .crossfade(true)
                                    .build(),
                                contentDescription = displayLabel,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp),
                                contentScale = ContentScale.Crop
                            )

                            // Top-left translucent chip holding the order badge and title,
                            // darkened so white text stays readable over any photo.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(10.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(Color.Black.copy(alpha = 0.22f))
                                    .padding(horizontal = 8.dp, vertical = 5.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(
                                        modifier = Modifier
                                            .clip(RoundedCornerShape(8.dp))
                                            .background(PoiBadgeColor)
                                            .padding(horizontal = 5.dp, vertical = 1.dp)
                                    ) {
                                        Text(
                                            text = "#${poi.orderIndex + 1}",
                                            color = Color.White,
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    }
                                    Column(modifier = Modifier.padding(start = 8.dp)) {
                                        // A blank or whitespace-only title falls back to the type.
                                        // Example: "  Lake " shows as "Lake", while "   " shows
                                        // the type instead.
                                        val titleText = poi.title?.trim()?.takeIf { it.isNotBlank() }
                                            ?: poi.type
                                        Text(
                                            text = titleText,
                                            color = Color.White,
                                            fontSize = 12.sp,
                                            fontWeight = FontWeight.SemiBold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        // The type is shown as a subtitle only when the title text
                                        // is used above. This check matches the fallback, so the
                                        // type never appears twice.
                                        if (!poi.title.isNullOrBlank()) {
                                            Text(
                                                text = poi.type,
                                                color = Color.White.copy(alpha = 0.70f),
                                                fontSize = 9.sp,
                                                fontWeight = FontWeight.Normal,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                    }
                                }
                            }

                            // Bottom-left altitude chip over the photo. `toInt` truncates toward
                            // zero, so 1234.9 shows as 1234.
                            poi.altitudeMeters?.let { altitude ->
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomStart)
                                        .padding(10.dp)
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Color.Black.copy(alpha = 0.28f))
                                        .padding(horizontal = 8.dp, vertical = 5.dp)
                                ) {
                                    Text(
                                        text = "Aukštis ${altitude.toInt()} m",
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }

                            // Close button in the top-right corner of the photo; in the no-photo
                            // layout it sits at the end of the header row instead.
                            IconButton(
                                onClick = onDismiss,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(10.dp)
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.28f))
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = "Uždaryti")
                            }
                        }
                    } else {
                        // Compact header used without a photo, with the same badge, title and
                        // subtitle rules as the photo overlay but in theme colours.
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .padding(start = 12.dp, top = 12.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(PoiBadgeColor)
                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                            ) {
                                Text(
                                    text = "#${poi.orderIndex + 1}",
                                    color = Color.White,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // `weight(1f)` gives the title column the leftover width, which keeps
                            // the close button at the right edge and makes long titles ellipsize.
                            Column(
                                modifier = Modifier
                                    .padding(start = 8.dp, top = 10.dp)
                                    .weight(1f)
                            ) {
                                val titleText = poi.title?.trim()?.takeIf { it.isNotBlank() } ?: poi.type
                                Text(
                                    text = titleText,
                                    fontWeight = FontWeight.SemiBold,
                                    style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                if (!poi.title.isNullOrBlank()) {
                                    Text(
                                        text = poi.type,
                                        style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                            IconButton(
                                onClick = onDismiss,
                                modifier = Modifier
                                    .padding(top = 12.dp, end = 12.dp)
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(Color.White.copy(alpha = 0.28f))
                            ) {
                                Icon(Icons.Filled.Close, contentDescription = "Uždaryti")
                            }
                        }
                    }

                    // Note section. When an altitude exists it is placed above the note text here,
                    // whether or not a photo is present.
                    if (poi.note.isNotBlank()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(PoiBubbleColor.copy(alpha = 0.96f))
                                .padding(
                                    horizontal = 12.dp,
                                    vertical = 10.dp
                                )
                        ) {
                            Column {
                                poi.altitudeMeters?.let { altitude ->
                                    Text(
                                        text = "Aukštis ${altitude.toInt()} m",
                                        style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                                        color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(bottom = 4.dp)
                                    )
                                }
                                Text(
                                    text = poi.note,
                                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                                    lineHeight = 17.sp
                                )
                            }
                        }
                    } else if (poi.photoUri == null) {
                        poi.altitudeMeters?.let { altitude ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(PoiBubbleColor.copy(alpha = 0.96f))
                                    .padding(
                                        horizontal = 12.dp,
                                        vertical = 10.dp
                                    )
                            ) {
                                Text(
                                    text = "Aukštis ${altitude.toInt()} m",
                                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    // Optional full-width action row, always placed last in the card.
                    if (hasAction) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(PoiBubbleColor.copy(alpha = 0.96f))
                                .padding(
                                    horizontal = 12.dp,
                                    vertical = 10.dp
                                )
                        ) {
                            // Disabled while loading, so repeated taps cannot start the action
                            // again until `isActionLoading` goes back to false.
                            Button(
                                onClick = { onActionClick?.invoke() },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isActionLoading
                            ) {
                                if (isActionLoading) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        strokeWidth = 2.dp,
                                        color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary
                                    )
                                }
                                // The 8.dp start padding is applied only alongside the spinner to
                                // separate the two; `orEmpty` covers the type system, since
                                // `hasAction` already guarantees a label here.
                                Text(
                                    text = if (isActionLoading) actionLoadingLabel else actionLabel.orEmpty(),
                                    modifier = Modifier.padding(start = if (isActionLoading) 8.dp else 0.dp),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }

            // Tail pointing down at the anchor
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(12.dp)
            ) {
                // A downward triangle 28.dp wide whose top edge lies on the card's bottom and
                // whose tip is at `tailCenterX`. `size.height` is the Canvas's 12.dp.
                val path = Path().apply {
                    moveTo(tailCenterX - with(density) { 14.dp.toPx() }, 0f)
                    lineTo(tailCenterX, size.height)
                    lineTo(tailCenterX + with(density) { 14.dp.toPx() }, 0f)
                    close()
                }
                drawPath(path = path, color = PoiBubbleColor.copy(alpha = 0.96f))
                // Strokes the left sloped side in the fill colour at 1.5.dp, thickening that edge
                // of the triangle by about 0.75.dp on each side.
                drawLine(
                    color = PoiBubbleColor.copy(alpha = 0.96f),
                    start = Offset(tailCenterX - with(density) { 14.dp.toPx() }, 0f),
                    end = Offset(tailCenterX, size.height),
                    strokeWidth = with(density) { 1.5.dp.toPx() }
                )
                // Same stroke on the right sloped side, mirroring the previous line around
                // `tailCenterX`.
                drawLine(
                    color = PoiBubbleColor.copy(alpha = 0.96f),
                    start = Offset(tailCenterX + with(density) { 14.dp.toPx() }, 0f),
                    end = Offset(tailCenterX, size.height),
                    strokeWidth = with(density) { 1.5.dp.toPx() }
                )
            }
        }
    }
}

/**
 * Card fill colour. Every use in the card applies alpha 0.96, so the sections and tail match
 * exactly.
 */
private val PoiBubbleColor = Color(0xFFFBE7D2)
/**
 * Order badge background, semi-transparent so the chip or card colour shows through beneath the
 * number.
 */
private val PoiBadgeColor = Color(0xFFFF9D2B).copy(alpha = 0.58f)
