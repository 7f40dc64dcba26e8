/*
 * Adds tap and long-press handling to a heart control, but only while it is enabled.
 */
package com.example.tripforfun

import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.Modifier

fun Modifier.feedHeartPress(
    enabled: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
): Modifier = if (enabled) {
    combinedClickable(
        onClick = onClick,
        onLongClick = onLongPress,
    )
} else {
    // When disabled, the receiver is returned unchanged, so no click handling is attached.
    this
}
