/*
 * Draws a rounded, single-line search box with a search icon, a placeholder while the text is
 * blank, and at its end either caller-supplied content or a clear button. The two public overloads
 * differ only in whether the value is a TextFieldValue or a plain String. Each one works out
 * whether the text is non-blank and builds a clear callback that sends an empty value back through
 * onValueChange. It then passes a BasicTextField as a slot into the private frame, which owns all
 * layout and styling.
 */
package com.example.tripforfun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Use this overload when the caller needs selection or composition state; clearing replaces the
 * whole value with an empty TextFieldValue, so the selection collapses to offset 0.
 */
@Composable
internal fun CompactSearchField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    enabled: Boolean = true,
    showClearAction: Boolean = true,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    // Whitespace-only text such as "  " counts as empty, so the placeholder is drawn under the
    // spaces and the clear button stays hidden.
    val hasValue = !value.text.isBlank()
    // Keyed on onValueChange so the clear lambda keeps the same identity across recompositions
    // until the caller passes a different callback.
    val onClear = remember(onValueChange) {
        { onValueChange(TextFieldValue("")) }
    }

    CompactSearchFieldFrame(
        hasValue = hasValue,
        placeholder = placeholder,
        modifier = modifier,
        height = height,
        enabled = enabled,
        showClearAction = showClearAction,
        onClear = onClear,
        trailingContent = trailingContent,
        textField = {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        },
    )
}

/**
 * Same behaviour as the TextFieldValue overload, but clearing emits the empty string and no
 * selection state is kept.
 */
@Composable
internal fun CompactSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    height: Dp = 48.dp,
    enabled: Boolean = true,
    showClearAction: Boolean = true,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    val hasValue = value.isNotBlank()
    val onClear = remember(onValueChange) {
        { onValueChange("") }
    }

    CompactSearchFieldFrame(
        hasValue = hasValue,
        placeholder = placeholder,
        modifier = modifier,
        height = height,
        enabled = enabled,
        showClearAction = showClearAction,
        onClear = onClear,
        trailingContent = trailingContent,
        textField = {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            )
        },
    )
}

/**
 * Shared body for both overloads; hasValue drives the border colour, the placeholder and the clear
 * button, and textField is placed over the placeholder.
 */
@Composable
private fun CompactSearchFieldFrame(
    hasValue: Boolean,
    placeholder: String,
    modifier: Modifier,
    height: Dp,
    enabled: Boolean,
    showClearAction: Boolean,
    onClear: () -> Unit,
    trailingContent: (@Composable RowScope.() -> Unit)?,
    textField: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    // A non-blank field gets a translucent primary border, otherwise a muted outline, so filled
    // fields stand out.
    val borderColor = if (hasValue) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.44f)
    } else {
        MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.86f)
    }

    // The caller's modifier is applied first and the height second, so a size set by the caller on
    // the height axis can be constrained by this height.
    Surface(
        modifier = modifier.height(height),
        shape = shape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = if (enabled) 0.94f else 0.72f),
        border = BorderStroke(1.dp, borderColor),
    ) {
        // Example for the end padding: text "Rome", showClearAction true and no trailingContent
        // gives 4.dp; clearing the text or passing trailingContent gives 10.dp.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 15.dp,
                    // The clear button brings its own touch padding, so the end gap shrinks when it is shown.
                    end = if (trailingContent != null || !hasValue || !showClearAction) 10.dp else 4.dp,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the text area all the width left after the icon, the 10.dp spacer
            // and any trailing element, so long text never pushes the trailing part out.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shares the Box with the text field instead of replacing it, so
                // the field stays in the layout and keeps focus while empty.
                if (!hasValue) {
                    Text(
                        text = placeholder,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Drawn after the placeholder, so it sits on top and receives the touches.
                textField()
            }
            // trailingContent takes precedence: when it is supplied, the clear button is never
            // shown, even if showClearAction is true and there is text.
            if (trailingContent != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    trailingContent()
                }
            } else if (showClearAction && hasValue) {
                // The 40.dp button is larger than the 24.dp icon, which supplies the touch padding
                // mentioned above; it is disabled along with the field.
                IconButton(
                    onClick = onClear,
                    modifier = Modifier.size(40.dp),
                    enabled = enabled,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Close,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
