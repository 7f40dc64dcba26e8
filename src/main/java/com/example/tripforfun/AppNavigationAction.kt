/*
 * Defines MVI navigation actions; NavigateToTab carries the pager page index to show.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIAction

sealed interface AppNavigationAction : MVIAction {
    data class NavigateToTab(val page: Int) : AppNavigationAction
}
