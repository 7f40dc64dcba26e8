/*
 * Animates the pager to index 0, suspending until the scroll animation finishes; visible only
 * within this file.
 */
package com.example.tripforfun

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollPagerToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
