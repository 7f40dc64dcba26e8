/*
 * Shows the short add-to-plan label for one suggestion, switching to an in-progress text while
 * that suggestion's id is in the state's set of ids being added.
 */
package com.example.tripforfun

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun AddToPlanLabel(
    state: TripArchitectUiState,
    suggestion: TripArchitectSuggestion
) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = if (suggestion.suggestionId in state.addingSuggestionIds) {
                stringResource(R.string.architect_adding_to_plan)
            } else {
                stringResource(R.string.architect_add_to_plan_short)
            },
            color = ArchitectColors.DeepAction,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
