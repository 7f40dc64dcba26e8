/*
 * Dismisses the contacts sheet by setting it to null in state.
 */
package com.example.tripforfun

class ClearContactsSheetUpdate {
    fun update(state: SharedFeedUiState): SharedFeedUiState = state.copy(
        contactsSheet = null
    )
}
