/*
 * Renders a photo gallery as a bottom sheet with three states: HIDDEN shows only a drag handle,
 * PEEK shows a strip of square thumbnails, and EXPANDED shows a full pager with a note and a
 * thumbnail row. The caller owns sheetState; vertical drags and the collapse button only request
 * changes through onSheetStateChange. One featured-photo key is shared by the peek highlight, the
 * expanded pager and the note. In EXPANDED, two effects keep that key and the pager page in step,
 * and a caller-supplied selectedPhotoKey overrides the key whenever that key exists in the list.
 */
package com.example.tripforfun

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.launch

@Composable
fun FeedPhotoGallery(
    photos: List<RemotePoi>,
    sheetState: GallerySheetState,
    expandedHeight: Dp,
    onSheetStateChange: (GallerySheetState) -> Unit,
    onPhotoClick: (RemotePoi) -> Unit,
    selectedPhotoKey: String? = null,
    modifier: Modifier = Modifier
) {
    // 1. 状态初始化
    val galleryPhotos = remember(photos) { photos.normalizeFeedGalleryPhotos() }
    // Gates upward drags, since an empty gallery never opens past HIDDEN, and also picks the PEEK
    // height.
    val hasPhotos = galleryPhotos.isNotEmpty()
    val isPeek = sheetState == GallerySheetState.PEEK
    // The tint is slightly more opaque when expanded (0.88) than in the peek strip (0.78).
    val glassColor = MaterialTheme.colorScheme.surface.copy(alpha = if (isPeek) 0.78f else 0.88f)
    
    // Keyed on galleryPhotos, so any new list resets the featured key to the first photo's key, or
    // to null when the list is empty.
    var featuredPhotoKey by remember(galleryPhotos) { 
        mutableStateOf(galleryPhotos.firstOrNull()?.galleryPhotoKey()) 
    }
    // Falls back to the first photo when the key no longer matches, so this is null only for an
    // empty list.
    val featuredPhoto = galleryPhotos.firstOrNull { it.galleryPhotoKey() == featuredPhotoKey } ?: galleryPhotos.firstOrNull()

    // 2. 手势逻辑：每次拖动最多切换一次状态
    var dragAccumulator by remember { mutableFloatStateOf(0f) }
    // Set once a drag has changed state and cleared only in onDragStopped, so one continuous
    // gesture moves at most one step.
    var transitionedThisDrag by remember { mutableStateOf(false) }
    val dragThreshold = 80f

    val pagerState = rememberPagerState(pageCount = { galleryPhotos.size })
    val scope = rememberCoroutineScope()
    
    // Deltas accumulate until they pass ±80 px. For example, upward deltas of -30, -30 and -30 sum
    // to -90, which is below -80, so PEEK becomes EXPANDED. Every later delta in that gesture
    // returns early.
    val dragState = rememberDraggableState { delta ->
        if (transitionedThisDrag) return@rememberDraggableState
        dragAccumulator += delta
        
        // Upward transitions require photos, but downward ones do not, so an empty sheet can still
        // be dragged closed.
        if (dragAccumulator < -dragThreshold && hasPhotos) {
            dragAccumulator = 0f
            transitionedThisDrag = true
            val next = when (sheetState) {
                GallerySheetState.HIDDEN -> GallerySheetState.PEEK
                GallerySheetState.PEEK -> GallerySheetState.EXPANDED
                // At the top state the drag is still marked as used, so the rest of this gesture
                // cannot collapse the sheet either.
                GallerySheetState.EXPANDED -> GallerySheetState.EXPANDED
            }
            // The callback fires only for a real change, never for a no-op step at either end.
            if (next != sheetState) onSheetStateChange(next)
        } else if (dragAccumulator > dragThreshold) {
            dragAccumulator = 0f
            transitionedThisDrag = true
            val next = when (sheetState) {
                GallerySheetState.HIDDEN -> GallerySheetState.HIDDEN
                GallerySheetState.PEEK -> GallerySheetState.HIDDEN
                GallerySheetState.EXPANDED -> GallerySheetState.PEEK
            }
            // Mirrors the upward branch: EXPANDED goes to PEEK and PEEK goes to HIDDEN, and HIDDEN
            // swallows the gesture without a callback.
            if (next != sheetState) onSheetStateChange(next)
        }
    }

    // A 28 dp height leaves room for the 20 dp handle row. PEEK also drops to 28 dp when there are
    // no photos, because its content is skipped.
    val heightModifier = when (sheetState) {
        GallerySheetState.HIDDEN -> Modifier.height(28.dp)
        GallerySheetState.PEEK -> Modifier.height(if (hasPhotos) 96.dp else 28.dp)
        GallerySheetState.EXPANDED -> Modifier.fillMaxSize()
    }

    // When the list changes, asks safeFeedGalleryInitialIndex for a page given the current page
    // and new size, and scrolls only when it returns a non-null index that differs from the
    // current page.
    LaunchedEffect(galleryPhotos) {
        val safeIndex = safeFeedGalleryInitialIndex(pagerState.currentPage, galleryPhotos.size)
        if (safeIndex != null && safeIndex != pagerState.currentPage) {
            pagerState.scrollToPage(safeIndex)
        }
    }

    // Moves the pager to the featured photo on expanding or when the key changes. An unknown key
    // gives indexOfFirst = -1, which is coerced to page 0.
    LaunchedEffect(sheetState, featuredPhotoKey, galleryPhotos) {
        if (sheetState == GallerySheetState.EXPANDED && galleryPhotos.isNotEmpty()) {
            val index = galleryPhotos.indexOfFirst { it.galleryPhotoKey() == featuredPhotoKey }
            val targetIndex = index.coerceAtLeast(0)
            if (targetIndex != pagerState.currentPage) {
                pagerState.scrollToPage(targetIndex)
            }
        }
    }

    // This is the reverse direction: swiping pages rewrites the featured key. The new key matches
    // the page, so the effect above finds the same index and does not scroll again.
    LaunchedEffect(sheetState, pagerState.currentPage, galleryPhotos) {
        if (sheetState == GallerySheetState.EXPANDED && galleryPhotos.isNotEmpty()) {
            // getOrNull guards against a page index left over from a longer list.
            val current = galleryPhotos.getOrNull(pagerState.currentPage) ?: galleryPhotos.firstOrNull() ?: return@LaunchedEffect
            featuredPhotoKey = current.galleryPhotoKey()
        }
    }

    // A null selection is ignored, and so is a key missing from the list. Because this also reruns
    // on a new list, it reapplies the selection after the remember block above has reset the key
    // to the first photo.
    LaunchedEffect(selectedPhotoKey, galleryPhotos) {
        val targetKey = selectedPhotoKey ?: return@LaunchedEffect
        if (galleryPhotos.any { it.galleryPhotoKey() == targetKey }) {
            featuredPhotoKey = targetKey
        }
    }

    // The Surface is transparent and has no elevation; the visible glass comes from the inner
    // boxes. Dragging anywhere on it, handle included, drives dragState.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(heightModifier)
            .draggable(
                state = dragState,
                orientation = Orientation.Vertical,
                onDragStopped = { 
                    dragAccumulator = 0f
                    transitionedThisDrag = false
                }
            ),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        color = Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // 指示条 UI
            Box(
                modifier = Modifier.fillMaxWidth().height(20.dp),
                contentAlignment = Alignment.Center
            ) {
                // Draws the grab-handle pill, 34 × 4 dp, with fully rounded ends.
                Box(
                    modifier = Modifier
                        .width(34.dp)
                        .height(4.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.26f))
                )
            }

            // 3. 内容区渲染
            when (sheetState) {
                // HIDDEN draws nothing below the handle.
                GallerySheetState.HIDDEN -> Unit
                // With no photos, PEEK shows only the handle, matching its 28 dp height.
                GallerySheetState.PEEK -> {
                    if (hasPhotos) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 2.dp)
                                .clip(RoundedCornerShape(22.dp))
                                .background(glassColor)
                        ) {
                            LazyRow(
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // LazyRow requires unique keys, so galleryPhotoKey must be unique
                                // within the list. Peek thumbnails pass the caller's onPhotoClick
                                // straight through and do not move any pager.
                                items(
                                    galleryPhotos,
                                    key = { it.galleryPhotoKey() }
                                ) { photo ->
                                    GalleryThumb(
                                        photo = photo,
                                        modifier = Modifier.fillMaxHeight(),
                                        isSelected = photo.galleryPhotoKey() == featuredPhotoKey,
                                        onPhotoClick = onPhotoClick,
                                        square = true
                                    )
                                }
                            }
                        }
                    }
                }
                GallerySheetState.EXPANDED -> {
                    if (hasPhotos) {
                        // weight(1f) takes the column height left below the handle, because the
                        // surface fills the screen in this state.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .padding(horizontal = 10.dp, vertical = 4.dp)
                                .clip(RoundedCornerShape(26.dp))
                                .background(glassColor)
                        ) {
                            Column(modifier = Modifier.fillMaxSize()) {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .weight(1f)
                                        .padding(horizontal = 10.dp, vertical = 10.dp)
                                ) {
                                    // The page count comes from the lambda given to
                                    // rememberPagerState, which reads galleryPhotos.size.
                                    HorizontalPager(
                                        state = pagerState,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .clip(RoundedCornerShape(22.dp))
                                    ) { page ->
                                        val photo = galleryPhotos[page]
                                        Box(modifier = Modifier.fillMaxSize()) {
                                            ZoomableAsyncImage(
                                                imageUrl = photo.imageUrl,
                                                contentDescription = photo.type,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Fit,
                                                backgroundColor = Color.Black.copy(alpha = 0.94f)
                                            )
                                            // Bottom-left caption with the photo's type, limited
                                            // to one line.
                                            Box(
                                                modifier = Modifier
                                                    .align(Alignment.BottomStart)
                                                    .padding(14.dp)
                                                    .clip(RoundedCornerShape(14.dp))
                                                    .background(Color.Black.copy(alpha = 0.28f))
                                                    .padding(horizontal = 12.dp, vertical = 8.dp)
                                            ) {
                                                Text(
                                                    text = photo.type,
                                                    color = Color.White,
                                                    style = MaterialTheme.typography.labelLarge,
                                                    fontWeight = FontWeight.SemiBold,
                                                    overflow = TextOverflow.Ellipsis,
                                                    maxLines = 1
                                                )
                                            }
                                        }
                                    }

                                    // 左右边缘点击区域，循环翻页
                                    GalleryEdgeTapZone(
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .padding(top = 56.dp, bottom = 96.dp)
                                            .fillMaxHeight()
                                            .width(88.dp),
                                        enabled = galleryPhotos.size > 1,
                                        onTap = {
                                            wrappedGalleryPageIndex(
                                                currentPage = pagerState.currentPage,
                                                delta = -1,
                                                pageCount = galleryPhotos.size
                                            )?.let { target ->
                                                scope.launch { pagerState.scrollToPage(target) }
                                            }
                                        }
                                    )
                                    // The right zone steps +1 and wraps around: with 3 photos on
                                    // page 2, a tap goes to page 0. The left zone steps -1 in the
                                    // same way. Both zones are disabled for a single photo, and
                                    // their top and bottom padding leaves the collapse button and
                                    // lower area free of taps.
                                    GalleryEdgeTapZone(
                                        modifier = Modifier
                                            .align(Alignment.CenterEnd)
                                            .padding(top = 56.dp, bottom = 96.dp)
                                            .fillMaxHeight()
                                            .width(88.dp),
                                        enabled = galleryPhotos.size > 1,
                                        onTap = {
                                            wrappedGalleryPageIndex(
                                                currentPage = pagerState.currentPage,
                                                delta = 1,
                                                pageCount = galleryPhotos.size
                                            )?.let { target ->
                                                scope.launch { pagerState.scrollToPage(target) }
                                            }
                                        }
                                    )
                                    // The collapse button returns to PEEK, not HIDDEN.
                                    Surface(
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .padding(12.dp)
                                            .clickable { onSheetStateChange(GallerySheetState.PEEK) },
                                        shape = RoundedCornerShape(999.dp),
                                        color = Color.Black.copy(alpha = 0.28f)
                                    ) {
                                        galleryExpandIcon()
                                    }
                                }

                                // A blank note is treated as missing. In EXPANDED, featuredPhoto
                                // follows the pager page through the effect above.
                                val note = featuredPhoto?.note?.takeIf { it.isNotBlank() }
                                if (note != null) {
                                    Box(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(horizontal = 12.dp)
                                            .clip(RoundedCornerShape(16.dp))
                                            .background(Color.Black.copy(alpha = 0.16f))
                                            .padding(horizontal = 12.dp, vertical = 10.dp)
                                    ) {
                                        Text(
                                            text = note,
                                            color = MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.bodySmall,
                                            overflow = TextOverflow.Ellipsis,
                                            maxLines = 3
                                        )
                                    }
                                }

                                // The keys carry an "exp-" prefix so they never equal the peek
                                // row's keys for the same photo.
                                LazyRow(
                                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 10.dp),
                                    contentPadding = PaddingValues(horizontal = 12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    items(
                                        galleryPhotos,
                                        key = { "exp-${it.galleryPhotoKey()}" }
                                    ) { photo ->
                                        GalleryThumb(
                                            photo = photo,
                                            modifier = Modifier.width(64.dp),
                                            isSelected = photo.galleryPhotoKey() == featuredPhoto?.galleryPhotoKey(),
                                            onPhotoClick = { clicked ->
                                                val index = galleryPhotos.indexOf(clicked)
                                                if (index >= 0) {
                                                    // indexOf relies on RemotePoi equality and ignores
                                                    // -1. After the scroll, the page-watching effect
                                                    // updates featuredPhotoKey, and with it the
                                                    // highlight and the note.
                                                    scope.launch { pagerState.scrollToPage(index) }
                                                }
                                            },
                                            square = true
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing and only catches taps; when disabled, taps are not handled here.
 */
@Composable
private fun GalleryEdgeTapZone(modifier: Modifier, enabled: Boolean, onTap: () -> Unit) {
    Box(modifier = modifier.clickable(enabled = enabled, onClick = onTap))
}

/**
 * square forces a 1:1 aspect ratio. The selected state uses a thicker border in the primary color
 * and a lighter dim overlay.
 */
@Composable
private fun GalleryThumb(photo: RemotePoi, modifier: Modifier, isSelected: Boolean = false, onPhotoClick: (RemotePoi) -> Unit, square: Boolean = false) {
    val context = LocalContext.current
    Box(
        modifier = modifier
            .then(if (square) Modifier.aspectRatio(1f) else Modifier)
            .clip(RoundedCornerShape(16.dp))
            .border(
                width = if (isSelected) 2.dp else 1.dp,
                color = if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.72f) else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.16f),
                shape = RoundedCornerShape(16.dp)
            )
            .clickable { onPhotoClick(photo) }
    ) {
        // Crops to fill the tile, crossfades once loaded, and uses the title as the description,
        // falling back to the type.
        AsyncImage(
            model = ImageRequest.Builder(context).data(photo.imageUrl).crossfade(true).build(),
            contentDescription = photo.title ?: photo.type,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop
        )
        // Dims the image slightly, using 0.02 alpha when selected and 0.06 otherwise.
        Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = if (isSelected) 0.02f else 0.06f)))
    }
}

/**
 * Uses the id when present, otherwise "orderIndex-timestamp"; for example, no id with orderIndex 3
 * and timestamp 42 gives "3-42". Two id-less photos sharing both values get the same key.
 */
fun RemotePoi.galleryPhotoKey(): String = id ?: "$orderIndex-$timestamp"

/**
 * Returns null when there are no pages. Otherwise it clamps the current page into range and then
 * wraps. For example, page 0, delta -1 and 4 pages gives -1 % 4 = -1 in Kotlin, plus 4 = 3. Page
 * 7, delta 1 and 4 pages clamps to 3 and gives 4 % 4 = 0.
 */
fun wrappedGalleryPageIndex(currentPage: Int, delta: Int, pageCount: Int): Int? {
    if (pageCount <= 0) return null
    val startIndex = currentPage.coerceIn(0, pageCount - 1)
    val rawIndex = (startIndex + delta) % pageCount
    return if (rawIndex < 0) rawIndex + pageCount else rawIndex
}

/** The sheet's collapse button face: an arrow pointing down. */
@Composable
private fun galleryExpandIcon() {
    // A null contentDescription leaves the icon unlabelled; the only tap target is the clickable
    // Surface around it.
    androidx.compose.material3.Icon(
        imageVector = androidx.compose.material.icons.Icons.Filled.ArrowDropDown,
        contentDescription = null,
        tint = Color.White,
        modifier = Modifier.padding(6.dp).size(22.dp),
    )
}
