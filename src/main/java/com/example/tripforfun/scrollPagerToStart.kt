/*
 * Animates the pager to index 0, the same scroll as scrollPagerToFirstPage, and is file-private.
 */
package com.example.tripforfun

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollPagerToStart(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
