package com.example.tripforfun

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.DateFormat
import java.util.Date
import java.util.Locale

// ────────────────────────────────────────────────────────────────
//  Trip 卡片（含持续时间、采样点、POI 数、编辑按钮）
// ────────────────────────────────────────────────────────────────

@Composable
fun TripCard(
    trip: Trip,
    previewPhotoUri: String? = null,
    trackPoints: Int,
    poiCount: Int,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onExport: () -> Unit,
    onExportEdited: () -> Unit = {},
    onStop: () -> Unit = {},
    onAddToBuilder: (() -> Unit)? = null,
    isSavingToBuilder: Boolean = false,
    privateBackupStatus: MyTripPrivateBackupStatus = MyTripPrivateBackupStatus.NOT_READY,
) {
    val locale = Locale.getDefault()
    // The formatter is keyed on the current default locale, so it is rebuilt only when the device
    // locale changes and reused on every other recomposition.
    val dateFormat = remember(locale) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
    }
    val dateStr = dateFormat.format(Date(trip.startTime))
    // A null endTime marks a trip still in progress, which shows the active label instead of a
    // duration.
    val durationStr = if (trip.endTime != null) {
        // Integer division truncates toward zero, so anything under a minute shows as 0 minutes.
        // For example, 7,500,000 ms becomes 125 minutes, which displays as 2 h 5 min.
        val minutes = (trip.endTime - trip.startTime) / 60000
        if (minutes < 60) stringResource(R.string.trip_card_duration_minutes, minutes.toInt())
        else stringResource(R.string.trip_card_duration_hours, (minutes / 60).toInt(), (minutes % 60).toInt())
    } else stringResource(R.string.trip_card_active_duration)

    // 按旅程状态区分卡片底色和边框色
    val containerColor = when (trip.status) {
        "active" -> Color(0xFFDCECD2)
        "pending_review" -> Color(0xFFE4E5E1)
        else -> Color(0xFFECEDE9)
    }
    // The border is drawn at 70% alpha of this colour.
    val borderColor = when (trip.status) {
        "active" -> Color(0xFFA9C796)
        "pending_review" -> Color(0xFFBFC2BC)
        else -> Color(0xFFCED2CB)
    }

    // A null or blank URI counts as having no cover, so the image, the gradient and the
    // white-on-dark colour scheme appear only together.
    val hasVisibleCover = !previewPhotoUri.isNullOrBlank()
    val titleColor = if (hasVisibleCover) Color.White else MaterialTheme.colorScheme.onSurface
    val secondaryTextColor = if (hasVisibleCover) Color.White.copy(alpha = 0.82f) else MaterialTheme.colorScheme.onSurfaceVariant
    val actionContainerColor = if (hasVisibleCover) MaterialTheme.colorScheme.surface.copy(alpha = 0.18f) else Color.Transparent
    val actionContentColor = if (hasVisibleCover) Color.White else Color(0xFF466740)
    val overlayButtonColors = ButtonDefaults.outlinedButtonColors(containerColor = actionContainerColor, contentColor = actionContentColor)
    val destructiveContainerColor = if (hasVisibleCover) MaterialTheme.colorScheme.surface.copy(alpha = 0.18f) else Color.Transparent
    val destructiveContentColor = if (hasVisibleCover) Color.White else MaterialTheme.colorScheme.error
    val stopButtonColors = ButtonDefaults.outlinedButtonColors(containerColor = destructiveContainerColor, contentColor = destructiveContentColor)

    // The whole card is tappable, but taps on the buttons inside are handled by the buttons
    // themselves.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, borderColor.copy(alpha = 0.7f)),
    ) {
        Box {
            if (hasVisibleCover) {
                AsyncImage(
                    model = previewPhotoUri,
                    contentDescription = stringResource(R.string.trip_card_cover_photo),
                    modifier = Modifier.fillMaxWidth().height(164.dp),
                    contentScale = ContentScale.Crop,
                )
                // The gradient uses matchParentSize, so it takes no part in sizing the Box and
                // covers whatever size the image and text produce. It darkens toward the bottom,
                // from alpha 0.12 to 0.68, so the white text stays readable over any photo.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.12f), Color.Black.copy(alpha = 0.68f)))
                        )
                )
            }
            // This column is declared after the image and gradient, so it is drawn on top of them.
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(trip.title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = titleColor)
                        Text(dateStr, fontSize = 12.sp, color = secondaryTextColor)
                        Text(stringResource(R.string.trip_card_stats, durationStr, trackPoints, poiCount), fontSize = 12.sp, color = secondaryTextColor)
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        PrivateBackupStatusChip(status = privateBackupStatus, hasVisibleCover = hasVisibleCover)
                        // Active trips offer only Stop. Every other status, including
                        // pending_review and unknown values, gets the edit and export actions.
                        if (trip.status == "active") {
                            OutlinedButton(
                                onClick = onStop,
                                colors = stopButtonColors,
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            ) { Text(stringResource(R.string.trip_card_stop), fontSize = 11.sp) }
                        } else {
                            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                OutlinedButton(
                                    onClick = onEdit, modifier = Modifier.height(32.dp),
                                    colors = overlayButtonColors,
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                                ) { Text(stringResource(R.string.trip_card_edit), fontSize = 11.sp) }
                                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                    OutlinedButton(
                                        onClick = onExport, modifier = Modifier.height(28.dp),
                                        colors = overlayButtonColors,
                                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                                    ) { Text(text = stringResource(R.string.common_raw), fontSize = 10.sp) }
                                    OutlinedButton(
                                        onClick = onExportEdited, modifier = Modifier.height(28.dp),
                                        colors = overlayButtonColors,
                                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                                    ) { Text(text = stringResource(R.string.common_edited), fontSize = 10.sp) }
                                    // This button appears only when the caller passes a callback.
                                    // It is disabled while saving, which blocks a second tap from
                                    // starting another save, and its label switches to the short
                                    // saving text.
                                    if (onAddToBuilder != null) {
                                        OutlinedButton(
                                            onClick = onAddToBuilder, modifier = Modifier.height(28.dp),
                                            enabled = !isSavingToBuilder,
                                            colors = overlayButtonColors,
                                            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                                        ) { Text(if (isSavingToBuilder) stringResource(R.string.common_saving_short) else stringResource(R.string.nav_plan), fontSize = 10.sp) }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ────────────────────────────────────────────────────────────────
//  私有备份状态标签
// ────────────────────────────────────────────────────────────────

@Composable
private fun PrivateBackupStatusChip(
    status: MyTripPrivateBackupStatus,
    hasVisibleCover: Boolean,
) {
    // The when covers every enum value as an expression, so adding a new status will not compile
    // until a dot colour and label are chosen here.
    val (dotColor, labelRes) = when (status) {
        MyTripPrivateBackupStatus.SYNCED ->
            Color(0xFF2E7D32) to R.string.trip_backup_status_synced
        MyTripPrivateBackupStatus.PENDING ->
            MaterialTheme.colorScheme.outline to R.string.trip_backup_status_pending
        MyTripPrivateBackupStatus.FAILED ->
            MaterialTheme.colorScheme.error to R.string.trip_backup_status_failed
        MyTripPrivateBackupStatus.NOT_READY ->
            MaterialTheme.colorScheme.outline to R.string.trip_backup_status_not_ready
    }
    val containerColor = if (hasVisibleCover) {
        Color.Black.copy(alpha = 0.36f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.72f)
    }
    val contentColor = if (hasVisibleCover) {
        Color.White
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The 999.dp corner radius is clamped to half the chip height, which gives a pill shape at any
    // text size.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = containerColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(dotColor, CircleShape)
            )
            // The label is limited to one line so a long translation cannot make the chip taller
            // than the status dot row.
            Text(
                text = stringResource(labelRes),
                fontSize = 10.sp,
                color = contentColor,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
