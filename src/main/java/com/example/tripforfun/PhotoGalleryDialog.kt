/*
 * Shows a list of RemotePoi photos in a full-screen dialog, with a swipeable pager above a strip
 * of thumbnails. The input list is normalized once per list, and the starting page is checked
 * before anything is composed. One pagerState drives the pager, the two side tap zones and the
 * thumbnail highlight. Every programmatic page change goes through scrollToPage inside
 * coroutineScope, so taps jump straight to a page without animating. Dismissal is left to the
 * caller through onDismiss, which both the back/outside request and the close button invoke.
 */
package com.example.tripforfun

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch

/**
 * Composable entry point for the gallery. initialIndex is the requested starting page in the
 * caller's list. tripTitle is shown centred in the top bar only when it has non-blank text.
 */
@Composable
fun PhotoGalleryDialog(
    photos: List<RemotePoi>,
    initialIndex: Int,
    tripTitle: String? = null,
    onDismiss: () -> Unit
) {
    // Keyed on photos, so the normalized list is rebuilt only when a different input list arrives.
    // Every index below refers to safePhotos, not to the raw photos.
    val safePhotos = remember(photos) { photos.normalizeFeedGalleryPhotos() }
    // When the helper yields null, the function returns before the Dialog call, so nothing is
    // shown and onDismiss is not called.
    val safeInitialIndex = safeFeedGalleryInitialIndex(initialIndex, safePhotos.size) ?: return
    // The page count lambda reads safePhotos.size, so the pager follows the current normalized
    // list on recomposition.
    val pagerState = rememberPagerState(initialPage = safeInitialIndex) {
        safePhotos.size
    }
    // This scope is tied to this composable; the tap handlers launch their page jumps in it
    // because scrollToPage is a suspend call.
    val coroutineScope = rememberCoroutineScope()

    // Restarts whenever the normalized list changes. It re-checks the current page against the new
    // size and scrolls only if the helper returns a different page, or does nothing if it returns
    // null.
    LaunchedEffect(safePhotos) {
        val safePage = safeFeedGalleryInitialIndex(pagerState.currentPage, safePhotos.size) ?: return@LaunchedEffect
        if (safePage != pagerState.currentPage) {
            pagerState.scrollToPage(safePage)
        }
    }

    // usePlatformDefaultWidth = false lets the dialog content span the full screen width instead
    // of the platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The same 0.96-alpha black is passed to ZoomableAsyncImage, so areas the image does not
        // cover match the dialog backdrop.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(0.96f))
        ) {
            // The pager area takes weight(1f), which leaves the LazyRow below exactly the height
            // it needs.
            Column(modifier = Modifier.fillMaxSize()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // pageIndex always lies in 0 until safePhotos.size because the pager's count
                    // comes from that list, so the indexing below stays in range.
                    HorizontalPager(
                        state = pagerState,
                        modifier = Modifier.fillMaxSize()
                    ) { pageIndex ->
                        val photo = safePhotos[pageIndex]
                        Box(modifier = Modifier.fillMaxSize()) {
                            // ContentScale.Fit keeps the whole photo visible; photo.type doubles
                            // as the accessibility description and the caption text.
                            ZoomableAsyncImage(
                                imageUrl = photo.imageUrl,
                                contentDescription = photo.type,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit,
                                backgroundColor = Color.Black.copy(0.96f)
                            )

                            // Caption chip in the bottom-left corner: the outer padding offsets it
                            // from the edges, and the inner padding sits inside the clipped
                            // translucent background.
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Color.Black.copy(0.35f))
                                    .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
                            ) {
                                Text(
                                    photo.type,
                                    color = Color.White,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.labelLarge
                                )
                            }
                        }
                    }

                    // Declared after the pager, so the two side strips are drawn above it and take
                    // taps within their bounds. The area between them is not clickable.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                    ) {
                        // Left strip, 88dp wide, inset 72dp from the top and 112dp from the bottom
                        // of the pager area. It is disabled when there is only one photo. The
                        // target page comes from wrappedGalleryPageIndex with delta -1, and a null
                        // result ignores the tap.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .padding(top = 72.dp, bottom = 112.dp)
                                .fillMaxHeight()
                                .width(88.dp)
                                .clickable(
                                    enabled = safePhotos.size > 1,
                                    onClick = {
                                        val previousPage = wrappedGalleryPageIndex(
                                            currentPage = pagerState.currentPage,
                                            delta = -1,
                                            pageCount = safePhotos.size
                                        ) ?: return@clickable
                                        coroutineScope.launch {
                                            // scrollToPage jumps with no animation, unlike a
                                            // swipe.
                                            pagerState.scrollToPage(previousPage)
                                        }
                                    }
                                )
                        )
                        // Right strip, mirroring the left one with delta 1.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterEnd)
                                .padding(top = 72.dp, bottom = 112.dp)
                                .fillMaxHeight()
                                .width(88.dp)
                                .clickable(
                                    enabled = safePhotos.size > 1,
                                    onClick = {
                                        val nextPage = wrappedGalleryPageIndex(
                                            currentPage = pagerState.currentPage,
                                            delta = 1,
                                            pageCount = safePhotos.size
                                        ) ?: return@clickable
                                        coroutineScope.launch {
                                            pagerState.scrollToPage(nextPage)
                                        }
                                    }
                                )
                        )
                    }

                    // Declared last in the Box, so the top bar sits above both the pager and the
                    // tap strips. statusBarsPadding keeps it below the status bar.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .fillMaxWidth()
                            .statusBarsPadding()
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    ) {
                        // With a 999dp corner on a 38dp box, Compose clamps the radius to half the
                        // size, so the button is a full circle.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .size(38.dp)
                                .clickable(onClick = onDismiss),
                            shape = RoundedCornerShape(999.dp),
                            color = Color.Black.copy(0.22f)
                        ) {
                            Icon(
                                painter = androidx.compose.ui.res.painterResource(R.drawable.app_icon_cross),
                                contentDescription = "Close",
                                tint = Color.White
                            )
                        }

                        // isNullOrBlank smart-casts tripTitle to a non-null String inside the
                        // block.
                        if (!tripTitle.isNullOrBlank()) {
                            // The 56dp horizontal padding clears the close button: the button ends
                            // 38dp into the bar's content, leaving an 18dp gap before the title.
                            // The symmetric padding keeps the title centred.
                            Text(
                                text = tripTitle,
                                color = Color.White,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .padding(horizontal = 56.dp)
                            )
                        }
                    }
                }

                // Thumbnail strip under the pager. It scrolls independently of the pager and is
                // not scrolled to follow the current page.
                LazyRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // LazyRow requires every key to be unique, so galleryPhotoKey must give
                    // distinct values across safePhotos.
                    itemsIndexed(
                        items = safePhotos,
                        key = { _, photo -> photo.galleryPhotoKey() }
                    ) { index, photo ->
                        val selected = index == pagerState.currentPage
                        Card(
                            modifier = Modifier
                                .clickable {
                                    // index is the thumbnail's position in safePhotos, which is
                                    // also its pager page, so it can be passed to scrollToPage
                                    // directly.
                                    coroutineScope.launch {
                                        pagerState.scrollToPage(index)
                                    }
                                }
                                .width(64.dp)
                                .height(64.dp),
                            shape = RoundedCornerShape(12.dp),
                            elevation = CardDefaults.cardElevation(0.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                            border = if (selected) {
                                // The selected thumbnail gets a 2dp outline and the others a 1dp
                                // outline.
                                CardDefaults.outlinedCardBorder().copy(width = 2.dp)
                            } else {
                                CardDefaults.outlinedCardBorder().copy(width = 1.dp)
                            }
                        ) {
                            // feedImageRequest receives the card's 64×64dp bounds, and Crop fills
                            // the square thumbnail.
                            CoilAsyncImage(
                                model = feedImageRequest(
                                    imageUrl = photo.imageUrl,
                                    maxWidthDp = 64,
                                    maxHeightDp = 64
                                ),
                                contentDescription = photo.type,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }
        }
    }
}
