package com.example.tripforfun

import androidx.compose.foundation.pager.PagerState

/**
 * Example: page 7 lands on 4 and page -1 lands on 0.
 */
private suspend fun navigateToTab(pagerState: PagerState, action: AppNavigationAction.NavigateToTab) {
    // Requested page is clamped to the pager's index range 0..4
    pagerState.animateScrollToPage(action.page.coerceIn(0, 4))
}
