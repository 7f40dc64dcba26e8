/*
 * Animates the pager to index 1, the second page, suspending until the animation completes.
 */
package com.example.tripforfun

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToSecondPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
