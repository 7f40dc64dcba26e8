/*
 * Shows a modal Compose editor for a point of interest without holding any state of its own. The
 * caller owns the draft: each edit is sent back through onDraftChange as a copied draft, and the
 * dialog redraws with whatever draft the caller passes in next. The dialog shows a three-column
 * grid of type buttons, a title field, a note field, an optional photo preview, and gallery and
 * camera buttons that show a toast when no handler is given. Only the dismiss button and the
 * confirm button can close it. The private String extension turns the stored photo string into a
 * model that AsyncImage can load.
 */
package com.example.tripforfun

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import java.io.File

/**
 * Back press and outside taps are both blocked. So when confirmEnabled and dismissEnabled are both
 * false, the user cannot leave the dialog until the caller enables one of them again.
 */
@Composable
fun PoiEditorDialog(
    title: String,
    confirmLabel: String,
    poiTypes: List<PoiTypeOption>,
    draft: PoiEditorDraft,
    onDraftChange: (PoiEditorDraft) -> Unit,
    onPickPhoto: (() -> Unit)? = null,
    onCapturePhoto: (() -> Unit)? = null,
    confirmEnabled: Boolean = true,
    dismissEnabled: Boolean = true,
    onConfirm: (PoiEditorDraft) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current

    // The empty onDismissRequest, together with the DialogProperties below, means system dismiss
    // requests do nothing. Closing the dialog is left to onDismiss and onConfirm.
    AlertDialog(
        onDismissRequest = {},
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = dismissEnabled
            ) {
                Text(text = "🗙", fontSize = 20.sp)
            }
        },
        title = {
            Text(title)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // POI type buttons, three per row
                val rows = poiTypes.chunked(3)
                // The index is used only to add a gap between rows and not after the last row.
                // With 7 types, chunked(3) gives rows of 3, 3 and 1, with two 8dp gaps between
                // them.
                rows.forEachIndexed { index, rowTypes ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        rowTypes.forEach { option ->
                            val selected = option.matches(draft.type)
                            OutlinedButton(
                                onClick = {
                                    onDraftChange(draft.copy(type = option.value))
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (selected) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surface
                                    }
                                ),
                                border = BorderStroke(
                                    width = 1.dp,
                                    color = if (selected) {
                                        MaterialTheme.colorScheme.primary
                                    } else {
                                        MaterialTheme.colorScheme.outline
                                    }
                                ),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp)
                            ) {
                                // The small font and single line keep labels inside buttons that
                                // are a third of the dialog width. A label that does not fit is
                                // cut off instead of wrapping.
                                Text(
                                    text = stringResource(option.labelResId),
                                    fontSize = 10.sp,
                                    maxLines = 1
                                )
                            }
                        }
                        // Pad an incomplete last row so buttons keep the same width
                        repeat(3 - rowTypes.size) {
                            // With 7 types, the last row holds one button, so this runs twice.
                            // That button keeps the same width as the buttons in the full rows.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                    if (index != rows.lastIndex) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                OutlinedTextField(
                    value = draft.title,
                    onValueChange = { onDraftChange(draft.copy(title = it.take(15))) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.trip_editor_poi_title_label)) },
                    singleLine = true,
                    supportingText = {
                        Text(
                            stringResource(R.string.trip_editor_poi_title_length, draft.title.length)
                        )
                    }
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Unlike the title, the note has no length cap. maxLines only limits how many
                // lines are visible, and longer text scrolls inside the field.
                OutlinedTextField(
                    value = draft.note,
                    onValueChange = { onDraftChange(draft.copy(note = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.trip_editor_poi_note_label)) },
                    singleLine = false,
                    maxLines = 4,
                    minLines = 2
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The model is rebuilt only when photoUri changes. It is null for a null or blank
                // URI, and then no preview or spacer is drawn.
                val previewModel = remember(draft.photoUri) { draft.photoUri.poiPhotoModel() }
                if (previewModel != null) {
                    AsyncImage(
                        model = previewModel,
                        contentDescription = stringResource(R.string.trip_editor_poi_photo_content),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(140.dp),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }

                TextButton(
                    onClick = {
                        if (onPickPhoto != null) {
                            onPickPhoto()
                        } else {
                            // Without a gallery handler, a click shows a short toast and leaves
                            // the draft unchanged.
                            Toast.makeText(
                                context,
                                context.getString(R.string.trip_poi_gallery_unavailable),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                ) {
                    // This is the same test that makes poiPhotoModel return null. So "change
                    // photo" appears exactly when a preview is being shown.
                    if (draft.photoUri.isNullOrBlank()) {
                        Text(text = stringResource(R.string.trip_gallery))
                    } else {
                        Text(text = stringResource(R.string.trip_editor_poi_change_photo))
                    }
                }

                TextButton(
                    onClick = {
                        if (onCapturePhoto != null) {
                            onCapturePhoto()
                        } else {
                            // The camera button has no label other than the emoji. Without a
                            // handler it shows its own toast, just like the gallery button.
                            Toast.makeText(
                                context,
                                context.getString(R.string.trip_poi_camera_unavailable),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                ) {
                    Text(text = "📸")
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(draft) },
                enabled = confirmEnabled
            ) {
                Text(confirmLabel)
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    )
}

// Absolute paths and file:// URIs load as files; anything else is passed to the image loader as is.
private fun String?.poiPhotoModel(): Any? {
    // A null or whitespace-only value gives null, so callers can treat "no photo" as a single
    // case.
    val value = this?.takeIf { it.isNotBlank() } ?: return null
    return if (value.startsWith("/") || value.startsWith("file://")) {
        File(value.removePrefix("file://"))
    } else {
        value
    }
}
