package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val repository: BuilderSessionRepository,
    private val basketRepository: TripBasketRepository,
    private val routePreviewSnapshotPersistence: TripArchitectRoutePreviewSnapshotPersistence
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addRoutePreviewVariantToPlan(
        variantId: String
    ) {
        var activeSessionId: String? = null
        var selectedVariant: TripArchitectRouteVariantUi? = null
        var corridorWidthMeters = 1000
        var isAlreadyConfirmedSnapshot = false
        // State is read once here and copied into locals so the steps below work from one
        // consistent view while later steps suspend.
        withState {
            activeSessionId = activeBuilderSessionId
            val preview = routePreview
            selectedVariant = preview?.variants?.firstOrNull { it.id == variantId }
            corridorWidthMeters =
                preview?.requestSnapshot?.routeCorridorPoiWidthMeters
                    ?: TripArchitectRequest.ROUTE_CORRIDOR_POI_WIDTH_METERS
            isAlreadyConfirmedSnapshot = preview?.isAlreadyConfirmedSnapshot == true
        }
        val variant = selectedVariant
        if (variant == null) {
            updateState {
                copy(status = TripArchitectStatus.Failed(TripArchitectError.Unknown))
            }
            return
        }
        // A route preview needs at least two points to form a path for the corridor.
        if (variant.points.size < 2) {
            updateState {
                copy(status = TripArchitectStatus.Failed(TripArchitectError.TooFewRoutePreviewPoints))
            }
            return
        }
        // Recorded before the basket write, so it stays set even if adding to the basket fails
        // below.
        updateState {
            copy(lastAddedRoutePreviewSnapshot = variant)
        }
        // A snapshot that is already confirmed only needs its corridor POIs refreshed.
        if (isAlreadyConfirmedSnapshot) {
            startRouteCorridorPoisRefresh(this, variant, corridorWidthMeters)
            return
        }
        // One timestamp for the basket item, taken before the IO switch.
        val confirmedAt = System.currentTimeMillis()
        val snapshotResult = withContext(Dispatchers.IO) {
            runCatching {
                basketRepository.addItemToActiveSession(
                    activeSessionId = activeSessionId,
                    item = variant.toRoutePreviewBasketItem(confirmedAt),
                    addedFrom = BuilderSessionItemAddedFrom.MANUAL,
                )
            }
        }
        if (snapshotResult.isFailure) {
            updateState {
                copy(status = TripArchitectStatus.Failed(TripArchitectError.Unknown))
            }
            return
        }
        val snapshot = snapshotResult.getOrThrow()
        // Keyed by the session the basket returned, since activeSessionId may be null.
        withContext(Dispatchers.IO) {
            routePreviewSnapshotPersistence.save(
                sessionId = snapshot.session.sessionId,
                selectedVariant = variant,
            )
        }
        updateState {
            copy(
                basketSession = snapshot.session,
                basketItems = snapshot.items,
                basketDraft = null,
                status = TripArchitectStatus.Ready,
            )
        }
        // The corridor refresh starts only after the basket state is in place, using the preview's
        // width or the request default.
        startRouteCorridorPoisRefresh(this, variant, corridorWidthMeters)
    }
}
