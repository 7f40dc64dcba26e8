/*
 * Animates the pager to the caller's index as given, with no clamping, unlike navigateToTab's 0..4
 * range.
 */
package com.example.tripforfun

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollPagerToNextPage(pagerState: PagerState, nextPage: Int) {
    pagerState.animateScrollToPage(nextPage)
}
