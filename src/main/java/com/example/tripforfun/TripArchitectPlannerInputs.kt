/*
 * Compose input widgets for the trip planner: a three-way mode picker, a titled section wrapper,
 * an editor for a location anchor and a selector for an optional destination. Every value shown
 * comes in as a parameter, and every edit goes back out through a callback, so the caller owns the
 * planner state and must pass updated values back for the screen to change. The only state these
 * widgets keep for themselves is whether the manual coordinate fields are expanded. The two
 * location widgets share one layout: a summary line, a map-picker button, a show/hide button and a
 * pair of latitude/longitude text fields.
 */
package com.example.tripforfun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Map
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The chip highlight comes only from selectedMode. A click only reports the chosen mode, so the
 * highlight moves only after the caller passes that mode back in.
 */
@Composable
internal fun ModePicker(
    selectedMode: PlannerMode,
    onModeSelected: (PlannerMode) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Each chip has weight 1f, so the three chips split the row width evenly after the two 8dp
        // gaps. Adding or removing a chip changes every chip's width.
        ArchitectModeChip(
            label = stringResource(R.string.architect_mode_drive_walk),
            selected = selectedMode == PlannerMode.DRIVE_WALK,
            onClick = { onModeSelected(PlannerMode.DRIVE_WALK) },
            modifier = Modifier.weight(1f)
        )
        ArchitectModeChip(
            label = stringResource(R.string.architect_mode_walk),
            selected = selectedMode == PlannerMode.WALK_ONLY,
            onClick = { onModeSelected(PlannerMode.WALK_ONLY) },
            modifier = Modifier.weight(1f)
        )
        ArchitectModeChip(
            label = stringResource(R.string.architect_mode_overnight),
            selected = selectedMode == PlannerMode.OVERNIGHT_FIRST,
            onClick = { onModeSelected(PlannerMode.OVERNIGHT_FIRST) },
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Puts the title above the caller's content in one column with 10dp spacing. The content runs in
 * ColumnScope, so it can use column modifiers such as weight.
 */
@Composable
internal fun PlannerSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold
        )
        content()
    }
}

/**
 * Lat and lon arrive as raw strings and go out unchanged. Parsing and validating them is left to
 * the caller, which also decides what the map picker and the current-location toggle do.
 */
@Composable
internal fun LocationAnchorEditor(
    title: String,
    mapPoint: GeoPoint?,
    useCurrentLocation: Boolean,
    latInput: String,
    lonInput: String,
    onUseCurrentLocationChange: (Boolean) -> Unit,
    onLatChange: (String) -> Unit,
    onLonChange: (String) -> Unit,
    onOpenMapPicker: () -> Unit
) {
    // Keyed on title, so the expanded state goes back to collapsed when this slot is reused for an
    // anchor with a different title. Without the key, an expanded panel would carry over to the
    // next anchor.
    var showCoordinates by remember(title) { mutableStateOf(false) }

    // Same frame as DestinationPointSelector but with a slightly stronger tint (0.42 alpha instead
    // of 0.34), so the two panels look different when stacked.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.42f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = title,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Current location takes priority. If useCurrentLocation is true, the summary
                    // shows the current-location string even when mapPoint is set. Otherwise a
                    // null mapPoint falls back to the "not set" string.
                    Text(
                        text = if (useCurrentLocation) {
                            stringResource(R.string.architect_current_location)
                        } else {
                            mapPoint?.asCompactCoordinate()
                                ?: stringResource(R.string.architect_not_set)
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                // The map button is always enabled, even while current location is on. The editor
                // only forwards the tap.
                OutlinedButton(onClick = onOpenMapPicker) {
                    Icon(Icons.Default.Map, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }

            ArchitectToggleRow(
                label = stringResource(R.string.architect_use_current_location),
                checked = useCurrentLocation,
                onCheckedChange = onUseCurrentLocationChange
            )

            // Flips only the local state. While current location is on, the label still changes
            // but the fields stay hidden. The expanded state is kept, so turning current location
            // off brings back fields that were opened earlier.
            TextButton(onClick = { showCoordinates = !showCoordinates }) {
                Text(
                    if (showCoordinates) {
                        stringResource(R.string.architect_hide_coordinates)
                    } else {
                        stringResource(R.string.architect_coordinates)
                    }
                )
            }

            // Manual coordinate entry only applies when not using the current location
            if (showCoordinates && !useCurrentLocation) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The field displays latInput, not its own copy. A keystroke appears only
                    // after the caller stores the string from onLatChange and passes it back.
                    CoordinateField(
                        label = "Lat",
                        value = latInput,
                        onValueChange = onLatChange,
                        modifier = Modifier.weight(1f)
                    )
                    CoordinateField(
                        label = "Lon",
                        value = lonInput,
                        onValueChange = onLonChange,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Works like LocationAnchorEditor without the current-location option, so the destination is
 * either a point or nothing. A null point is allowed and shows a hint instead of coordinates.
 */
@Composable
internal fun DestinationPointSelector(
    destinationPoint: GeoPoint?,
    latInput: String,
    lonInput: String,
    onLatChange: (String) -> Unit,
    onLonChange: (String) -> Unit,
    onOpenMapPicker: () -> Unit
) {
    // Has no key, unlike the anchor editor. The expanded state lasts as long as this selector
    // stays in the composition and resets only when it leaves.
    var showCoordinates by remember { mutableStateOf(false) }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.34f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f))
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text(
                        text = stringResource(R.string.architect_destination),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // When destinationPoint is null, the summary shows a hint to choose a point on
                    // the map or keep the direction.
                    Text(
                        text = destinationPoint?.asCompactCoordinate()
                            ?: stringResource(R.string.architect_choose_on_map_or_keep_direction),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                // A filled Button, where the anchor editor uses an OutlinedButton, so picking the
                // destination stands out more visually.
                Button(onClick = onOpenMapPicker) {
                    Icon(Icons.Default.Map, contentDescription = null, modifier = Modifier.size(18.dp))
                }
            }

            TextButton(onClick = { showCoordinates = !showCoordinates }) {
                Text(
                    if (showCoordinates) {
                        stringResource(R.string.architect_hide_coordinates)
                    } else {
                        stringResource(R.string.architect_coordinates)
                    }
                )
            }

            // With no current-location mode here, the fields depend only on the expand toggle.
            // They stay editable even when no destinationPoint is set.
            if (showCoordinates) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    CoordinateField(
                        label = "Lat",
                        value = latInput,
                        onValueChange = onLatChange,
                        modifier = Modifier.weight(1f)
                    )
                    // Same controlled pattern as the latitude field: the caller must store the lon
                    // text from onLonChange for edits to show.
                    CoordinateField(
                        label = "Lon",
                        value = lonInput,
                        onValueChange = onLonChange,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}
