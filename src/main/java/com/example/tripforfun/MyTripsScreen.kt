/*
 * Renders the My Trips tab with Jetpack Compose. MyTripsPageFlowMvi reads one state object from
 * MyTripsViewModel through FlowMVI and draws a header, access notices, a two-tab switcher and a
 * lazy list. Each button press goes back to the view model as a method call, or to the caller for
 * opening and editing a trip. One-shot actions from the view model, the share chooser and the
 * toast, are handled in the subscribe callback rather than kept in state. Trip rows are drawn by
 * TripCard, which embeds PrivateBackupStatusChip, and place rows by MyPlaceCard; apart from
 * remembered date formatters, the cards draw only what the page passes down.
 */
package com.example.tripforfun

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.respawn.flowmvi.compose.dsl.subscribeConsume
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
//  My Trips tab: trips and my places
// ────────────────────────────────────────────────────────────────

/**
 * The My Trips tab: the recorded trips (open on map, edit, export raw or edited GPX, stop a
 * running trip, add to plan) and the saved places (favourite, publish, add to plan), with reload,
 * sync now and the "ask for a trip name" setting. It reloads each time the tab is opened.
 */
@Composable
fun MyTripsPageFlowMvi(
    openTripOnMap: (String) -> Unit,
    openTripEditor: (String) -> Unit,
    refreshOnOpen: Boolean,
) {
    // The context builds the view model factory, starts the share chooser, shows toasts and
    // localizes messages in the action handler and notices below.
    val context = LocalContext.current
    // viewModel() reuses the instance kept by the current ViewModelStoreOwner across
    // recompositions and configuration changes, so the factory built here only matters when the
    // instance is first created.
    val viewModel: MyTripsViewModel = viewModel(factory = MyTripsViewModel.Factory(context))
    // subscribeConsume gives the latest state for rendering and hands each action to this
    // callback. A share action opens the system chooser with the prepared intent and a localized
    // title; a toast action shows its localized message briefly.
    val state by viewModel.subscribeConsume { action ->
        when (action) {
            is MyTripsAction.LaunchShareChooser ->
                context.startActivity(Intent.createChooser(action.intent, action.title.localized(context)))
            is MyTripsAction.ShowToast ->
                Toast.makeText(context, action.message.localized(context), Toast.LENGTH_SHORT).show()
        }
    }
    // The effect restarts whenever refreshOnOpen changes. It reloads only when the flag is true on
    // first composition or turns true, so recompositions with an unchanged true flag do not reload
    // again, and a change to false loads nothing.
    LaunchedEffect(refreshOnOpen) {
        if (refreshOnOpen) viewModel.reload()
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.my_trips_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // Refresh is disabled while a load runs, so repeated taps cannot start another reload
            // from this button; the label switches to the refreshing text in the meantime.
            TextButton(onClick = viewModel::reload, enabled = !state.isLoading) {
                Text(stringResource(if (state.isLoading) R.string.common_refreshing else R.string.common_refresh))
            }
            // Sync is disabled while it runs and also while a reload runs, so this button never
            // starts a sync during a load.
            TextButton(onClick = viewModel::syncNow, enabled = !state.isSyncingUserData && !state.isLoading) {
                Text(stringResource(if (state.isSyncingUserData) R.string.common_working else R.string.my_trips_sync_now))
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.my_trips_auto_names), modifier = Modifier.weight(1f))
            // The switch is inverted against the state: it shows as on when autoNameEnabled is
            // false, and each flip stores the opposite of the new position, so "on" always means
            // automatic naming is off.
            Switch(
                checked = !state.autoNameEnabled,
                onCheckedChange = { viewModel.setAutoNameEnabled(!it) },
                modifier = Modifier.testTag("auto-name"),
            )
        }
        // Why the lists are hidden or can't sync: signed out, or the local data is another account's.
        val accessMessage = when {
            // Order matters: the blocked-for-another-account message wins over the sign-in message
            // when both hold. With a null localDataAccess, only userSyncNeedsSignIn can bring up
            // the sign-in message.
            state.localDataAccess?.isBlockedForCurrentUser == true -> R.string.my_trips_sync_blocked_account
            state.userSyncNeedsSignIn || state.localDataAccess?.status == LocalUserDataAccessStatus.SIGNED_OUT ->
                R.string.my_trips_sync_needs_sign_in
            else -> null
        }
        // Up to two notices, the access message first and then the database error, each dropped
        // when null, so both can appear at once.
        val notices = listOfNotNull(accessMessage?.let { stringResource(it) }, state.dbError?.localized(context))
        notices.forEach { notice ->
            Text(notice, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
        }
        // The selected index is the enum ordinal, which matches the tab positions only because the
        // tabs below are emitted in entries order.
        PrimaryTabRow(selectedTabIndex = state.selectedTab.ordinal) {
            // Any tab other than TRIPS gets the places label.
            MyTripsContentTab.entries.forEach { tab ->
                Tab(
                    selected = state.selectedTab == tab,
                    onClick = { viewModel.selectTab(tab) },
                    text = {
                        Text(stringResource(if (tab == MyTripsContentTab.TRIPS) R.string.my_trips_tab_trips else R.string.my_trips_tab_places))
                    },
                )
            }
        }
        // No empty-list text while loading, so a reload does not flash "no trips" before data
        // arrives; otherwise only the selected tab's list is checked.
        val emptyText = when {
            state.isLoading -> null
            state.selectedTab == MyTripsContentTab.TRIPS && state.trips.isEmpty() -> R.string.my_trips_empty_trips
            state.selectedTab == MyTripsContentTab.PLACES && state.places.isEmpty() -> R.string.my_trips_empty_places
            else -> null
        }
        // The spinner shows only while loading with both lists empty; a reload with existing rows
        // keeps the list visible and signals progress through the refresh button label.
        if (state.isLoading && state.trips.isEmpty() && state.places.isEmpty()) {
            CircularProgressIndicator(modifier = Modifier.padding(24.dp).align(Alignment.CenterHorizontally))
        }
        emptyText?.let { Text(stringResource(it), modifier = Modifier.padding(vertical = 24.dp)) }
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            // The dock floats over the pager: the last rows scroll up above it, as on the Home tab.
            contentPadding = PaddingValues(top = 8.dp, bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding() + PagerDockClearance),
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            if (state.selectedTab == MyTripsContentTab.TRIPS) {
                // Keys must be unique within the list, because Compose rejects duplicate keys in a
                // lazy list. Stable ids also keep each row's item state tied to its trip when the
                // list changes order.
                items(state.trips, key = { it.trip.tripId }) { card ->
                    val tripId = card.trip.tripId
                    // The tag wraps the card so UI tests can find a trip by its id.
                    Box(modifier = Modifier.testTag("trip-$tripId")) {
                        // Opening and editing go to the caller; export, stop and plan go to the
                        // view model. The saving flag comes from a set of trip ids in state, so
                        // several trips can show saving at once.
                        TripCard(
                            trip = card.trip,
                            previewPhotoUri = card.previewPhotoUri,
                            trackPoints = card.trackPointCount,
                            poiCount = card.poiCount,
                            onClick = { openTripOnMap(tripId) },
                            onEdit = { openTripEditor(tripId) },
                            onExport = { viewModel.exportRaw(tripId) },
                            onExportEdited = { viewModel.exportEdited(tripId) },
                            onStop = { viewModel.stopTrip(tripId) },
                            onAddToBuilder = { viewModel.saveToBuilder(tripId) },
                            isSavingToBuilder = tripId in state.savingToBuilderTripIds,
                            privateBackupStatus = card.privateBackupStatus,
                        )
                    }
                }
            } else {
                // Keyed by placeId under the same uniqueness rule. The publish and plan progress
                // flags come from id sets in the state, not from the card model.
                items(state.places, key = { it.place.placeId }) { card ->
                    val placeId = card.place.placeId
                    MyPlaceCard(
                        card = card,
                        isPublishing = placeId in state.publishingPlaceIds,
                        isSavingToBuilder = placeId in state.savingToBuilderPlaceIds,
                        onToggleFavorite = { viewModel.togglePlaceFavorite(placeId) },
                        onPublish = { viewModel.publishPlace(placeId) },
                        onAddToBuilder = { viewModel.savePlaceToBuilder(placeId) },
                    )
                }
            }
        }
    }
}

/**
 * One saved place: title, type and date, note, the favourite toggle, its publish state or the
 * publish button, and "+ Plan".
 */
@Composable
private fun MyPlaceCard(
    card: MyPlaceCardUi,
    isPublishing: Boolean,
    isSavingToBuilder: Boolean,
    onToggleFavorite: () -> Unit,
    onPublish: () -> Unit,
    onAddToBuilder: () -> Unit,
) {
    // Used only to localize the publish error.
    val context = LocalContext.current
    val place = card.place
    val locale = Locale.getDefault()
    // The formatter is rebuilt only when the default locale differs from the one seen in the
    // previous composition.
    val dateFormat = remember(locale) { DateFormat.getDateInstance(DateFormat.MEDIUM, locale) }
    // A place waits while the trip it was published with is still being uploaded.
    val publishLabel = when {
        // A publish started from this screen wins over whatever publish state is stored on the
        // card.
        isPublishing -> R.string.my_trips_publish_preparing
        card.publishState == "synced" -> R.string.my_trips_publish_posted
        // Any other value, including null, leaves the label null, and the publish button shows
        // again below.
        card.publishState in setOf("pending", "pending_upload", "syncing") -> R.string.my_trips_publish_waiting
        else -> null
    }
    Card(modifier = Modifier.fillMaxWidth().testTag("place-${place.placeId}")) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A null or blank title falls back to the localized type label, so the heading is
            // never empty.
            Text(place.title?.takeIf { it.isNotBlank() } ?: localizedPoiTypeLabel(place.type), fontWeight = FontWeight.Bold, fontSize = 16.sp)
            // createdAt is read as epoch milliseconds by Date and shown as a medium date next to
            // the type label.
            Text(
                stringResource(R.string.my_trips_place_meta, localizedPoiTypeLabel(place.type), dateFormat.format(Date(place.createdAt))),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // A blank note shows the "no description" placeholder.
            Text(place.note.ifBlank { stringResource(R.string.places_no_description) }, fontSize = 13.sp)
            // The error is shown on its own line regardless of the publish label, so it can sit
            // alongside the publish button or a status label.
            card.publishError?.let { error ->
                Text(error.localized(context), fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The label follows place.isFavorite; the card only reports the tap and does not
                // flip the value itself.
                TextButton(onClick = onToggleFavorite) {
                    Text(stringResource(if (place.isFavorite) R.string.my_trips_favorite_yes else R.string.my_trips_favorite_ask))
                }
                // The button shows only when no label applies, so a place already publishing,
                // waiting or posted cannot be posted again from this card.
                if (publishLabel == null) {
                    OutlinedButton(onClick = onPublish) { Text(stringResource(R.string.my_trips_publish_post)) }
                } else {
                    Text(stringResource(publishLabel), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Disabled while this place is being saved, so repeated taps are ignored until the
                // saving flag clears.
                OutlinedButton(onClick = onAddToBuilder, enabled = !isSavingToBuilder) {
                    Text(stringResource(if (isSavingToBuilder) R.string.common_saving_short else R.string.places_add_short_plan))
                }
            }
        }
    }
}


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
    val dateFormat = remember(locale) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
    }
    // startTime is epoch milliseconds, formatted as a medium date with a short time.
    val dateStr = dateFormat.format(Date(trip.startTime))
    // Only finished trips get a duration. Minutes come from integer division, so they are
    // truncated. For example, 5,700,000 ms gives 95 minutes, which shows in the hours form as 1
    // and 35; 3,590,000 ms gives 59 minutes and uses the minutes form. A trip without endTime
    // shows the active label.
    val durationStr = if (trip.endTime != null) {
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
    // Follows the same status split as the fill; every status other than active and pending_review
    // shares the default pair. The border is drawn at 70% opacity below.
    val borderColor = when (trip.status) {
        "active" -> Color(0xFFA9C796)
        "pending_review" -> Color(0xFFBFC2BC)
        else -> Color(0xFFCED2CB)
    }

    // A null or blank URI counts as no cover. All the colours below switch on this one flag,
    // between white text with translucent button fills over a photo and theme colours without one.
    val hasVisibleCover = !previewPhotoUri.isNullOrBlank()
    val titleColor = if (hasVisibleCover) Color.White else MaterialTheme.colorScheme.onSurface
    val secondaryTextColor = if (hasVisibleCover) Color.White.copy(alpha = 0.82f) else MaterialTheme.colorScheme.onSurfaceVariant
    val actionContainerColor = if (hasVisibleCover) MaterialTheme.colorScheme.surface.copy(alpha = 0.18f) else Color.Transparent
    val actionContentColor = if (hasVisibleCover) Color.White else Color(0xFF466740)
    val overlayButtonColors = ButtonDefaults.outlinedButtonColors(containerColor = actionContainerColor, contentColor = actionContentColor)
    val destructiveContainerColor = if (hasVisibleCover) MaterialTheme.colorScheme.surface.copy(alpha = 0.18f) else Color.Transparent
    val destructiveContentColor = if (hasVisibleCover) Color.White else MaterialTheme.colorScheme.error
    // Without a cover, Stop uses the theme error colour to stand apart; over a photo it is white
    // like the other buttons.
    val stopButtonColors = ButtonDefaults.outlinedButtonColors(containerColor = destructiveContainerColor, contentColor = destructiveContentColor)

    // A tap anywhere on the card opens the trip on the map. The buttons inside take their own
    // taps, so Edit or Export does not also fire onClick.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        border = BorderStroke(1.dp, borderColor.copy(alpha = 0.7f)),
    ) {
        // The image, the overlay and the content are stacked here; the Box sizes to the larger of
        // the 164dp image and the text column.
        Box {
            if (hasVisibleCover) {
                AsyncImage(
                    model = previewPhotoUri,
                    contentDescription = stringResource(R.string.trip_card_cover_photo),
                    modifier = Modifier.fillMaxWidth().height(164.dp),
                    contentScale = ContentScale.Crop,
                )
                // matchParentSize covers the Box without changing its size. The gradient darkens
                // from 12% to 68% black toward the bottom, so the white text stays readable over
                // any photo.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.12f), Color.Black.copy(alpha = 0.68f)))
                        )
                )
            }
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(trip.title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = titleColor)
                        Text(dateStr, fontSize = 12.sp, color = secondaryTextColor)
                        // The stats string takes the duration text, the track point count and the
                        // POI count, in that order.
                        Text(stringResource(R.string.trip_card_stats, durationStr, trackPoints, poiCount), fontSize = 12.sp, color = secondaryTextColor)
                    }
                    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The backup chip shows for every trip, whether or not it is active.
                        PrivateBackupStatusChip(status = privateBackupStatus, hasVisibleCover = hasVisibleCover)
                        // An active trip offers only Stop. Edit, both exports and plan appear once
                        // the status is anything else.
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
                                    // The plan button appears only when a callback is given. The
                                    // default null hides it, while the My Trips page always passes
                                    // one.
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
    // Each status maps to a dot colour and a label. With no else branch, a new status value will
    // not compile until it gets a branch here.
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
    // Over a cover photo the chip gets a dark translucent fill with white text; otherwise it uses
    // the theme's surface variant colours.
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
    // A 999dp corner radius is clamped to half the chip's height, which gives a pill shape at any
    // size.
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
            // maxLines = 1 keeps the label on a single line in the narrow right-hand column.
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
