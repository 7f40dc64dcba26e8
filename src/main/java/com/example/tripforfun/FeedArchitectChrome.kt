/*
 * Builds pill-shaped filter chips for a feed screen, a dropdown chip that opens a menu of
 * checkbox-style items, and helpers for toggling between list and map views.
 * FeedArchitectDropdownChip reuses FeedArchitectChip as its trigger and keeps its own open/closed
 * state. It passes the menu content a dismiss callback so each item can close the menu after
 * acting. Colors come from FeedArchitectColors throughout.
 */
package com.example.tripforfun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun FeedArchitectDropdownChip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    menuContent: @Composable (ColumnScope, onDismiss: () -> Unit) -> Unit
) {
    // The state is remembered inside this composable, so each dropdown chip opens and closes on
    // its own and callers cannot set it directly.
    var expanded by remember { mutableStateOf(false) }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        FeedArchitectChip(
            text = text,
            selected = selected,
            onClick = { expanded = true }
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Apart from an outside tap or back, which call onDismissRequest, the menu closes only
            // when the content calls this dismiss lambda, so item handlers should call it.
            menuContent(this) { expanded = false }
        }
    }
}

@Composable
fun FeedArchitectDropdownItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    DropdownMenuItem(
        text = {
            Text(
                text = "${if (selected) "[x]" else "[ ]"} $text",
                color = if (selected) FeedArchitectColors.deepAction else FeedArchitectColors.textSecondary,
                fontSize = 13.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
            )
        },
        onClick = onClick
    )
}

@Composable
fun FeedArchitectChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 34.dp,
    horizontalPadding: Dp = 12.dp,
    fontSize: TextUnit = 13.sp,
    emphasized: Boolean = false
) {
    Surface(
        modifier = modifier
            .height(height)
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(height / 2),
        color = if (selected || emphasized) {
            FeedArchitectColors.saladSoft
        } else {
            // Disabling an unselected chip only lowers the fill alpha from 0.9 to 0.54. Text and
            // border colors stay the same.
            FeedArchitectColors.surface.copy(alpha = if (enabled) 0.9f else 0.54f)
        },
        shadowElevation = if (emphasized) 3.dp else 1.dp,
        border = BorderStroke(
            1.dp,
            if (selected || emphasized) {
                FeedArchitectColors.deepAction
            } else {
                FeedArchitectColors.border
            }
        )
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = text,
                modifier = Modifier.padding(horizontal = horizontalPadding),
                color = if (selected || emphasized) {
                    FeedArchitectColors.deepAction
                } else {
                    FeedArchitectColors.textSecondary
                },
                fontSize = fontSize,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun oppositeViewModeLabel(viewMode: PlacesViewMode): String = if (viewMode == PlacesViewMode.LIST) {
    stringResource(R.string.feed_map)
} else {
    stringResource(R.string.feed_list)
}

/**
 * Every value other than LIST yields LIST.
 */
fun oppositeViewMode(viewMode: PlacesViewMode): PlacesViewMode = if (viewMode == PlacesViewMode.LIST) {
    PlacesViewMode.MAP
} else {
    PlacesViewMode.LIST
}
