/*
 * Draws one home suggestion card as a column: a top row with a source badge and an optional
 * distance, then the title and subtitle, then an add control if the suggestion can be added to the
 * plan. The add control reads the adding set from the UI state and blocks clicks while the
 * suggestion id is in that set. A click passes the suggestion id to the caller's callback. The
 * button's content is picked from added and adding flags that are derived from the same state.
 */
package com.example.tripforfun

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The context is used only to localize the badge text.
 */
@Composable
internal fun HomeSuggestionCardContent(
    suggestion: TripArchitectSuggestion,
    state: TripArchitectUiState,
    onHomeSuggestionAdd: (String) -> Unit,
    context: Context
) {
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            SourceBadge(
                text = suggestion.source.localizedHomeBadge(context),
                tone = SourceBadgeTone.SALAD
            )
            // With no distance from the zone, the label is left out and the badge sits alone in
            // the row.
            suggestion.distanceMetersFromZone?.let { distance ->
                Text(
                    text = distance.toHomeDistanceLabel(),
                    color = ArchitectColors.TextMuted,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }

        // The title is capped at one line and the subtitle at two, both cut with an ellipsis, so
        // long text cannot make the card taller.
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                text = suggestion.title,
                color = ArchitectColors.TextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Text(
                text = suggestion.subtitle,
                color = ArchitectColors.TextMuted,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }

        if (suggestion.canAddToPlan) {
            // While the id is in the adding set, the surface is not clickable, so repeat taps do
            // not call the callback again.
            val isAdding = suggestion.suggestionId in state.addingSuggestionIds
            // The remembered lambda is rebuilt only when the callback or the suggestion changes,
            // so the click handler stays stable across recompositions.
            val onAddClick = remember(onHomeSuggestionAdd, suggestion) {
                { onHomeSuggestionAdd(suggestion.suggestionId) }
            }
            Surface(
                modifier = Modifier
                    .height(28.dp)
                    .fillMaxWidth()
                    .clickable(enabled = !isAdding, onClick = onAddClick),
                shape = RoundedCornerShape(9.dp),
                color = ArchitectColors.SaladUltraSoft,
                border = BorderStroke(1.dp, ArchitectColors.SaladBorder)
            ) {
                // It is given the whole state rather than flags because it must check the basket
                // itself.
                HomeSuggestionSelectedContent(state = state, suggestion = suggestion)
            }
        }
    }
}

/**
 * Derives the added and adding flags that pick the button content.
 */
@Composable
private fun HomeSuggestionSelectedContent(
    state: TripArchitectUiState,
    suggestion: TripArchitectSuggestion
) {
    // Both flags are read from the UI state: added means the item is in the basket.
    val isAdded = state.basketItems.any { it.itemId == suggestion.basketItem?.itemId }
    val isAdding = suggestion.suggestionId in state.addingSuggestionIds
    HomeSuggestionAddButtonContent(
        isAdded = isAdded,
        isAdding = isAdding
    )
}
