package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Job
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Defaults take the application context, so the container keeps no reference to the passed-in
 * Context itself; diagnostics may be null.
 */
internal class TripArchitectContainer(
  context: Context,
  private val repository: BuilderSessionRepository = BuilderSessionRepository(
    appContext = context.applicationContext,
  ),
  private val basketRepository: TripBasketRepository = TripBasketRepository(
    appContext = context.applicationContext,
  ),
  private val planningRepository: TripArchitectPlanningRepository = TripArchitectPlanningRepository(
    appContext = context.applicationContext,
  ),
  private val routingRepository: TripArchitectRoutePreviewRepository = TripArchitectRoutePreviewRepository(
    appContext = context.applicationContext,
  ),
  private val discoveryRepository: TripArchitectDiscoveryRepository = TripArchitectDiscoveryRepository(
    appContext = context.applicationContext,
  ),
  private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? =
    createTripForFunServerDiagnosticsDataSource(),
  private val executionPersistence: TripArchitectExecutionPersistence = TripArchitectExecutionPersistence(
    appContext = context.applicationContext,
  ),
  private val routePreviewSnapshotPersistence: TripArchitectRoutePreviewSnapshotPersistence =
    TripArchitectRoutePreviewSnapshotPersistence(
      appContext = context.applicationContext,
    ),
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
  private val appContext = context.applicationContext

  /**
   * LinkedHashMap keeps keys in insertion order.
   */
  private val tripArchitectDiagnosticAtByKey: MutableMap<String, Long> = LinkedHashMap()

  override val store = store(
    initial = TripArchitectUiState(),
  ) {
    configure {
      debuggable = BuildConfig.DEBUG
      name = "TripArchitectStore"
    }
    recover { error ->
      val restorationError = error as? TripArchitectRestorationException
      val restorationFailureKind = restorationError?.kind

      // A corrupt active session only clears the loading flag; unlike the other restoration kinds,
      // it does not reset stored state.
      if (restorationFailureKind == TripArchitectStateRestorationFailureKind.ACTIVE_SESSION_STATE_CORRUPT) {
        updateState { copy(isBuilderLoading = false) }
      } else if (restorationFailureKind != null) {
        // Only the two known outbox-corruption messages are kept, each paired with its title; any
        // other kind or message passes null to the reset.
        val preservedExecutionPersistenceFailure = when {
          restorationFailureKind == TripArchitectStateRestorationFailureKind.OUTBOX_STATE_CORRUPT &&
              error.message == TRIP_ARCHITECT_ACTIVE_TRIP_STATE_CLEANUP_FAILED_MESSAGE ->
            error.message to ACTIVE_TRIP_ERROR_PERSISTENCE_CUSTOM_TITLE

          restorationFailureKind == TripArchitectStateRestorationFailureKind.OUTBOX_STATE_CORRUPT &&
              error.message == TRIP_ARCHITECT_ACTIVE_TRIP_STATE_CORRUPT_MESSAGE ->
            error.message to TRIP_ARCHITECT_OUTBOX_STATE_CORRUPT_TITLE

          else -> null
        }
        resetCorruptedState(
          failureKind = restorationFailureKind,
          preservedExecutionPersistenceFailure = preservedExecutionPersistenceFailure,
        )
      } else {
        // Errors other than restoration failures show the error sheet and drop any pending
        // aggregation proposal and automatic preview failure.
        updateState {
          copy(
            ui = ui.copy(
              showErrorSheet = true,
              errorTitle = "Nepodarilo sa pripraviť cestovný plán",
              errorMessage = TRIP_ARCHITECT_RECOVERABLE_PLANNING_ERROR_MESSAGE,
              pendingAggregationProposal = null,
              automaticPreviewRefreshFailure = null,
            ),
          )
        }
      }
      // Returning null marks the error as handled, so the store keeps running instead of
      // rethrowing.
      return@recover null
    }

    init {
      // Restores the active session when the store starts, with the loading indicator shown.
      restoreActiveSession(showLoading = true)
    }

    reduce { intent ->
      handleIntent(intent)
    }
  }

  private var homeSuggestionsJob: Job? = null

  private var routePreviewJob: Job? = null

  private var routeCorridorPoisJob: Job? = null
  private var candidateGenerationJob: Job? = null
  private var candidateGenerationVersion = 0L

  private var legRerouteJob: Job? = null

  private var homeSuggestionsRequestVersion = 0L

  // Bumping the request version makes responses of cancelled home suggestion requests stale.
  private fun cancelTransientPlanningJobs() {
    homeSuggestionsRequestVersion += 1L
    homeSuggestionsJob?.cancel()
    routePreviewJob?.cancel()
    routeCorridorPoisJob?.cancel()
    candidateGenerationJob?.cancel()
  }
}
