package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.reduce

class TripArchitectContainer(
    private val planningApi: TripPlanningApi,
    private val holidaysApi: HolidaysApi,
    private val repository: BuilderSessionRepository = InMemoryBuilderSessionRepository(),
    private val basketRepository: TripBasketRepository = InMemoryTripBasketRepository(),
    private val selectionRepository: BuilderSelectionRepository = InMemoryBuilderSelectionRepository(),
    private val presetRepository: TripBasketPresetRepository = InMemoryTripBasketPresetRepository(),
    scope: CoroutineScope
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    override val store: Store<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> = store(TripArchitectUiState.Loading) {
        configure {
            debuggable = BuildConfig.DEBUG
            // In release builds only messages tagged "WORKFLOW" reach Logcat; debug builds log
            // every tag.
            logger = { tag, message -> if (BuildConfig.DEBUG || tag == "WORKFLOW") android.util.Log.d(tag, message) }
            this.scope = scope
        }

        reduce { intent ->
            when (intent) {
                is TripArchitectIntent.ChangeBasketItemUsageMode -> changeBasketItemUsageMode(intent.itemId, intent.usageMode)
            }
        }
    }

    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.changeBasketItemUsageMode(
        itemId: String,
        usageMode: BasketItemUsageMode
    ) {
        var sessionId: String? = null
        var hasItem = false
        var canChangeUsageMode = false
        var previousItems = emptyList<BasketItemUi>()
        var nextItems = emptyList<BasketItemUi>()

        // Values are copied out of the state here so the repository calls below run outside this
        // block.
        withState {
            val ready = this as? TripArchitectUiState.Ready ?: return@withState
            val item = ready.basketItems.find { it.id == itemId } ?: return@withState
            hasItem = true
            if (item.usageMode == usageMode) return@withState
            sessionId = ready.sessionId
            previousItems = ready.basketItems
            nextItems = ready.basketItems.map { current ->
                if (current.id == itemId) current.copy(usageMode = usageMode) else current
            }
            canChangeUsageMode = true
        }
        // Nothing is written when the state is not Ready, the item is gone, or it already has the
        // requested mode.
        if (!hasItem || !canChangeUsageMode) return

        // Show the new usage mode right away; it is rolled back if persisting fails.
        updateState { setBasketItems(nextItems) }

        val result = withContext(Dispatchers.IO) {
            runCatching {
                val snapshot = basketRepository.updateItemUsageMode(sessionId, itemId, usageMode)
                // After a successful write, the selected candidate of the returned session is
                // cleared; a null snapshot skips this.
                snapshot?.session?.sessionId?.let { repository.selectCandidate(it, null) }
                snapshot
            }
        }

        result.onFailure {
            updateState { restorePreviousItems(previousItems) }
            // This returns from the whole function, so a failed write never reaches applySnapshot.
            return
        }

        // This cannot throw, because failures returned above.
        val snapshot = result.getOrThrow()
        // A null snapshot keeps the items already shown before the write.
        val persistedItems = snapshot?.items ?: nextItems
        updateState { applySnapshot(snapshot, persistedItems) }
    }

}
