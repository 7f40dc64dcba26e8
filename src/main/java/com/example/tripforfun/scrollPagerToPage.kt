/*
 * Animates the pager to the given page; being suspend, it must run inside a coroutine.
 */
package com.example.tripforfun

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}
