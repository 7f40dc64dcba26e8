/*
 * Runs the trip planner screen as a FlowMVI container: every intent reaches handleIntent through
 * the store's reduce plugin, and handleIntent either rewrites state directly or calls a suspend
 * handler. The handlers share one pattern: they copy the inputs they need out of state with
 * withState, do repository or persistence work on Dispatchers.IO inside runCatching, and publish
 * the outcome with updateState. Background refreshes for home suggestions, route preview, corridor
 * points of interest, candidate generation and leg rerouting each keep their latest Job in a
 * field, and starting one cancels the one before it. Request versions and the route preview
 * request key let late results see that they are stale and drop them. On start the init plugin
 * restores the saved session, and the recover plugin turns restoration exceptions into cleanup and
 * user-facing errors.
 */
package com.example.tripforfun

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.dsl.store
import pro.respawn.flowmvi.plugins.init
import pro.respawn.flowmvi.plugins.recover
import pro.respawn.flowmvi.plugins.reduce

/**
 * Each repository and persistence object defaults to one built from the application context.
 * diagnosticsDataSource may be null, and it is handed as is to every reportTripArchitectFailure
 * call.
 */
internal class TripArchitectContainer(
  context: Context,
  internal val repository: BuilderSessionRepository = BuilderSessionRepository(
    context = context.applicationContext,
  ),
  internal val basketRepository: TripBasketRepository = TripBasketRepository(
    context = context.applicationContext,
  ),
  internal val planningRepository: TripArchitectPlanningRepository = TripArchitectPlanningRepository(
    context = context.applicationContext,
  ),
  private val routingRepository: TripArchitectRoutePreviewRepository = TripArchitectRoutePreviewRepository(
    context = context.applicationContext,
  ),
  private val discoveryRepository: TripArchitectDiscoveryRepository = TripArchitectDiscoveryRepository(
    context = context.applicationContext,
  ),
  private val diagnosticsDataSource: ServerDiagnosticsRemoteDataSource? =
    createTripForFunServerDiagnosticsDataSource(),
  internal val executionPersistence: TripArchitectExecutionPersistence = TripArchitectExecutionPersistence(
    context = context.applicationContext,
  ),
  internal val routePreviewSnapshotPersistence: TripArchitectRoutePreviewSnapshotPersistence =
    TripArchitectRoutePreviewSnapshotPersistence(
      context = context.applicationContext,
    ),
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {
  /**
   * Kept so the current location lookups can run on the IO dispatcher with a context that does not
   * belong to any single screen.
   */
  internal val appContext: Context = context.applicationContext

  /**
   * One map is shared by every failure report in the container and passed to
   * reportTripArchitectFailure, which reads and writes its Long values by key. LinkedHashMap keeps
   * the keys in insertion order.
   */
  private val tripArchitectDiagnosticAtByKey: MutableMap<String, Long> = LinkedHashMap()

  /**
   * The store starts from a default TripArchitectUiState. The init plugin then fills it from
   * persisted data, so anything observed before restoration finishes shows the defaults.
   */
  override val store = store(
    initial = TripArchitectUiState(),
  ) {
    configure {
      // Store debugging is on only when the build is a debug build.
      debuggable = BuildConfig.DEBUG
      name = "TripArchitectStore"
    }
    // Catches exceptions thrown inside the store pipeline, including those from init and from
    // intent handlers. The restoration failure kind decides how it responds: session corruption
    // only ends the loading state, other restoration kinds run resetCorruptedState, and every
    // other exception becomes a planning failure message.
    recover { error ->
      val restorationError = error as? TripArchitectRestorationException
      val restorationFailureKind = restorationError?.kind

      // Active session corruption clears only the restoring flag. No persisted data is touched and
      // the existing error fields are kept.
      if (restorationFailureKind == TripArchitectStateRestorationFailureKind.ACTIVE_SESSION_STATE_CORRUPT) {
        updateState { copy(isRestoringSession = false) }
      } else if (restorationFailureKind != null) {
        // Only outbox corruption carrying one of the two known messages yields a pair of message
        // and title. For example, OUTBOX_STATE_CORRUPT with the cleanup-failed message gives
        // (message, ACTIVE_TRIP_ERROR_PERSISTENCE_CUSTOM_TITLE). Any other message gives null.
        val preservedExecutionPersistenceFailure = when {
          restorationFailureKind == TripArchitectStateRestorationFailureKind.OUTBOX_STATE_CORRUPT &&
              error.message == TRIP_ARCHITECT_ACTIVE_TRIP_STATE_CLEANUP_FAILED_MESSAGE ->
            error.message to ACTIVE_TRIP_ERROR_PERSISTENCE_CUSTOM_TITLE

          restorationFailureKind == TripArchitectStateRestorationFailureKind.OUTBOX_STATE_CORRUPT &&
              error.message == TRIP_ARCHITECT_ACTIVE_TRIP_STATE_CORRUPT_MESSAGE ->
            error.message to TRIP_ARCHITECT_OUTBOX_STATE_CORRUPT_TITLE

          else -> null
        }
        // resetCorruptedState uses only whether the pair is present to choose between
        // TripGuideStopFailed and RestoringSessionFailed.
        resetCorruptedState(
          failureKind = restorationFailureKind,
          preservedExecutionPersistenceFailure = preservedExecutionPersistenceFailure,
        )
      } else {
        // Errors other than restoration failures show the planning failure message.
        updateState {
          copy(
            sessionError = TripArchitectMessage.CandidateGenerationFailed,
          )
        }
      }
      // Returning null marks the exception as handled, so the store keeps running after the state
      // update above.
      return@recover null
    }

    // Runs once when the store starts. It shows the restoring indicator while the session, basket,
    // cached candidates and execution load.
    init {
      restoreActiveSession(showLoading = true)
    }

    // handleIntent runs inside the store's pipeline context, which is what lets handlers call
    // updateState, withState, launch and action.
    reduce { intent ->
      handleIntent(intent)
    }
  }

  /**
   * Each Job field holds the latest coroutine of one refresh kind. Every start method cancels the
   * stored job before it launches and stores the new one.
   */
  private var homeSuggestionsJob: Job? = null

  private var routePreviewJob: Job? = null

  private var routeCorridorPoisJob: Job? = null
  /**
   * Cancelled both when a new generation starts and by cancelTransientPlanningJobs.
   */
  private var candidateGenerationJob: Job? = null
  /**
   * Increased once per generateLocalCandidates call. A finished generation whose captured value no
   * longer matches drops its result. It is internal, and generationResultCollector receives the
   * container along with the captured version.
   */
  internal var candidateGenerationVersion = 0L

  /**
   * Only startCandidateLegReroute cancels or replaces this job.
   */
  private var legRerouteJob: Job? = null

  /**
   * startHomeSuggestionsRefresh increases this before each launch, and refreshHomeSuggestions
   * compares it with the value it captured. A mismatch means a newer request or a cancellation
   * happened and the result is dropped.
   */
  private var homeSuggestionsRequestVersion = 0L

  // Bumping the request version makes responses of cancelled home suggestion requests stale.
  private fun cancelTransientPlanningJobs() {
    // The version goes up before the cancel, so a suggestions coroutine that already got past its
    // IO call also sees a mismatch.
    homeSuggestionsRequestVersion += 1L
    homeSuggestionsJob?.cancel()
    routePreviewJob?.cancel()
    routeCorridorPoisJob?.cancel()
    candidateGenerationJob?.cancel()
  }

  // Restores the active session from the session, basket and candidate cache, with its route
  // preview snapshot and persisted execution.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.restoreActiveSession(
    showLoading: Boolean,
  ) {
    // Callers that already show their own loading state pass false: RefreshSession and
    // openSavedDraft.
    if (showLoading) {
      updateState { copy(isRestoringSession = true) }
    }
    // The session, basket, fingerprint, cached candidates and draft summaries are all read in one
    // IO block, so the single state update below gets a consistent set.
    val restored = withContext(Dispatchers.IO) {
      val session = repository.restoreActiveSession()
      // Runs even when there is no session; a null session id goes to the basket repository as is.
      val basketItems = basketRepository.getItemsForSession(session?.sessionId)
      // The fingerprint is built from the request together with the basket items, the same way
      // saveCurrentDraft builds it. That is why a cached candidate lookup by this key finds the
      // candidates saved for that draft.
      val fingerprint = session?.currentRequest?.let { request ->
        request.candidateRequestFingerprint(basketItems)
      }
      RestoredTripArchitectSession(
        session = session,
        basketItems = basketItems,
        requestFingerprint = fingerprint,
        candidatePlans = if (session != null && fingerprint != null) {
          planningRepository.getCachedCandidatesForRequest(session.sessionId, fingerprint)
        } else {
          emptyList()
        },
        savedDrafts = repository.recentSessionSummaries()
          .map(BuilderSessionSummary::toTripArchitectSavedDraftUi),
      )
    }
    val session = restored.session
    val basketItems = restored.basketItems
    val request = session?.currentRequest
    // The execution is loaded even without an active session, so a running trip guide is restored
    // independent of the draft.
    val executionPersistenceState = withContext(Dispatchers.IO) {
      executionPersistence.load()
    }
    // Prefer the persisted route preview; otherwise fall back to the basket's active preview.
    val savedSnapshot = if (session != null && request != null) {
      // The persisted snapshot is keyed by session id. The basket fallback is used only when
      // nothing was persisted for that session.
      withContext(Dispatchers.IO) {
        routePreviewSnapshotPersistence.load(session.sessionId)
      } ?: basketItems.activeRoutePreviewSnapshot()
    } else {
      null
    }
    // Gives a list of zero or one variant, so a restored plan shows only the snapshot's variant
    // until the preview is calculated again.
    val routeVariants = savedSnapshot?.let(::listOf).orEmpty()
    updateState {
      // A stored request fills the planner inputs it was built from.
      (request?.let { fromRequest(it) } ?: this).copy(
        isRestoringSession = false,
        activeSessionId = session?.sessionId,
        activeSessionTitle = session?.title,
        savedDrafts = restored.savedDrafts,
        basketItems = basketItems,
        confirmedRequest = request,
        requestFingerprint = restored.requestFingerprint,
        candidatePlans = restored.candidatePlans,
        selectedCandidateId = session?.selectedCandidateId,
        executionSession = executionPersistenceState,
        routePreviewVariants = routeVariants,
        selectedRoutePreviewVariantId = savedSnapshot?.variantId,
        confirmedRoutePreviewVariantId = savedSnapshot?.variantId,
        routePreviewPoints = savedSnapshot?.points.orEmpty(),
        routePreviewDistanceMeters = savedSnapshot?.distanceMeters,
        routePreviewDurationSeconds = savedSnapshot?.durationSeconds,
      )
    }
    // A refresh is needed only for a session with a request but no saved route. A restored
    // snapshot is shown as is, without recalculation.
    if (session != null && request != null && savedSnapshot == null) {
      var shouldRefreshRoutePreview = false
      withState {
        // A route preview refresh that is still loading is left alone, because
        // startRoutePreviewRefresh would cancel it and start over.
        shouldRefreshRoutePreview = !isLoadingRoutePreview
      }
      if (shouldRefreshRoutePreview) {
        startRoutePreviewRefresh()
      }
    }
  }

  /**
   * The saved draft is not used here; the success message and the route preview refresh come from
   * saveCurrentDraft.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.confirmDraft() {
    saveCurrentDraft(TripArchitectMessage.RequestDraftSaved)
  }

  /**
   * Candidates are generated only after the draft saved, and on success the plan tab is requested
   * through openPlanTabAfterSuccess.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startPlanning() {
    if (
      saveCurrentDraft(
        successMessage = TripArchitectMessage.PlanPreparedLocally
      ) != null
    ) {
      // The draft is in state by now, so the generation finds a session and a confirmed request
      // and does not save a second time.
      generateLocalCandidates(openPlanTabAfterSuccess = true)
    }
  }

  /**
   * Returns null when the current location cannot be resolved, when validation fails or when the
   * repository write fails. Each of those paths has already updated state with its own error.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.saveCurrentDraft(
    successMessage: TripArchitectMessage
  ): ConfirmedTripArchitectDraft? {
    // Runs first so that a typed destination name can still turn into a chosen place before
    // validation reads the form.
    resolveDestinationPlaceForPlanning()
    // A planning anchor that needed the current location could not get one; the lookup has already
    // set CurrentLocationUnavailable.
    if (!resolveCurrentAnchorsForPlanning()) {
      return null
    }

    // withState takes a lambda, so the results come back through Ref holders filled by
    // captureDraftInputs.
    val canSave = Ref.BooleanRef()
    val requestToSave = Ref.ObjectRef<PlannerRequest?>()
    val sessionIdToSave = Ref.ObjectRef<String?>()
    val validationMessage = Ref.ObjectRef<TripArchitectMessage?>()
    // Validates the current selection and captures what is needed to save it.
    withState {
      captureDraftInputs(this, canSave, requestToSave, sessionIdToSave, validationMessage)
    }
    // On failure only the validation message is applied, and nothing is written to the repository.
    if (!canSave.element) {
      updateState { applyValidationMessage(this, validationMessage) }
      return null
    }
    updateState { clearDraftSaveFlags(this) }

    // When canSave is true, captureDraftInputs is expected to have set the request. If it has not,
    // requireNotNull throws and the recover plugin shows CandidateGenerationFailed.
    val request = requireNotNull(requestToSave.element)
    val sessionId = sessionIdToSave.element
    // The save, the basket read and the cached candidate lookup run as one unit, and a failure in
    // any of them fails the whole draft save.
    val draftResult = withContext(Dispatchers.IO) {
      runCatching {
        val savedSession = repository.saveRequestDraft(
          activeSessionId = sessionId,
          request = request
        )
        val basketItems = basketRepository.getItemsForSession(savedSession.sessionId)
        // The request stored by the repository takes priority; the normalized input request is the
        // fallback when the saved session has none.
        val effectiveRequest = savedSession.currentRequest ?: request.normalized()
        // Same fingerprint computation as in restoreActiveSession, so candidates cached here can
        // be found again after a restart.
        val requestFingerprint = effectiveRequest.candidateRequestFingerprint(basketItems)
        ConfirmedTripArchitectDraft(
          session = savedSession,
          request = effectiveRequest,
          basketItems = basketItems,
          requestFingerprint = requestFingerprint,
          candidatePlans = planningRepository.getCachedCandidatesForRequest(
            savedSession.sessionId,
            requestFingerprint
          )
        )
      }
    }
    // Only the failure flag is set; the form keeps the user's inputs for a retry.
    if (draftResult.isFailure) {
      updateState { markRequestDraftSaveFailed(this) }
      return null
    }
    // getOrThrow cannot throw here because the failure case returned above.
    val savedDraft = draftResult.getOrThrow()
    updateState { applySavedDraft(this, savedDraft.session, savedDraft, successMessage) }
    // The refresh starts only after the saved draft is in state.
    startRoutePreviewRefresh()
    return savedDraft
  }

  /**
   * Returns true only when a place was applied to the form, either the single result or the one
   * whose name key matches the query.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.searchDestinationPlace(): Boolean {
    var query = ""
    // Read into a local var because withState takes a lambda. The trimmed text is also what is
    // sent to the search.
    withState { query = directionAreaInput.trim() }
    // One character or less, for example "a", never reaches the network. The limit of 2 is the
    // same one resolveDestinationPlaceForPlanning uses.
    if (query.length < 2) {
      updateState {
        copy(
          destinationSearchResults = emptyList(),
          isSearchingDestinationPlace = false,
          destinationSearchError = TripArchitectMessage.DestinationSearchTooShort,
        )
      }
      return false
    }
    // Clears any earlier search error while the new search runs.
    updateState { copy(isSearchingDestinationPlace = true, destinationSearchError = null) }
    val destinationResult =
      withContext(Dispatchers.IO) { runCatching { discoveryRepository.searchDestinationPlaces(query) } }
    // A cancelled search ends the handler without touching state, so a later search does not find
    // its loading flag reset.
    destinationResult.exceptionOrNull()?.let { if (it is CancellationException) throw it }

    var applied: TripArchitectDestinationPlace? = null
    // applySearchResults returns the new state and the applied place as a pair. The lambda keeps
    // the state and copies the place out.
    updateState {
      applySearchResults(destinationResult, query).also { applied = it.second }.first
    }
    // Only the query length goes into the diagnostics metadata, never the query text.
    destinationResult.onFailure { error ->
      reportTripArchitectFailure(
        TripArchitectDiagnosticsSurface.DestinationSearch,
        error,
        mapOf("operation" to "destination_search", "queryLength" to query.length.toString()),
        diagnosticsDataSource,
        tripArchitectDiagnosticAtByKey,
      )
    }
    // A place applied from the search changes the destination, so suggestions around it and the
    // route preview are both refreshed.
    if (applied != null) {
      startHomeSuggestionsRefresh(includeOsm = true)
      startRoutePreviewRefresh()
      return true
    }
    return false
  }

  // A single result, or one whose name matches the query, is applied at once; otherwise the
  // results wait for a selection.
  private fun TripArchitectUiState.applySearchResults(
    result: Result<List<TripArchitectDestinationPlace>>,
    query: String,
  ): Pair<TripArchitectUiState, TripArchitectDestinationPlace?> {
    // A failed search returns early from the whole function with the failure message and no
    // applied place, and leaves the earlier results in place.
    val places = result.getOrElse {
      return copy(
        isSearchingDestinationPlace = false,
        destinationSearchError = TripArchitectMessage.DestinationSearchFailed,
      ) to null
    }
    // Both the query and each result name go through destinationSearchKey, so they are compared on
    // the same normalized form.
    val queryKey = destinationSearchKey(query)
    // One result is taken whatever its name. With several results, the first one whose key equals
    // the query key is taken. For example, three results with no name key equal to the query key
    // give no match.
    val match = places.singleOrNull()
      ?: places.firstOrNull { destinationSearchKey(it.name) == queryKey }
    val searched = copy(
      destinationSearchResults = places,
      isSearchingDestinationPlace = false,
      destinationSearchError = when {
        // The checks are ordered: no results gives a not-found message with the query, several
        // results without a match gives MultipleDestinationsFound, and a match gives no error.
        places.isEmpty() -> TripArchitectMessage.DestinationNotFoundForQuery(query)
        match == null -> TripArchitectMessage.MultipleDestinationsFound
        else -> null
      },
    )
    // Only a match goes on to applySelectedPlace. Otherwise the results stay in state for the user
    // to pick one.
    return if (match != null) searched.applySelectedPlace(match) to match else searched to null
  }

  /**
   * The input text is replaced by the place name, and the coordinate inputs are filled from the
   * place point. Because a selected place is now set, resolveDestinationPlaceForPlanning will not
   * search again.
   */
  private fun TripArchitectUiState.applySelectedPlace(place: TripArchitectDestinationPlace): TripArchitectUiState =
    copy(
      selectedDestinationPlace = place,
      directionAreaInput = place.name,
      destinationLatInput = place.point.lat.toCoordinateInput(),
      destinationLonInput = place.point.lon.toCoordinateInput(),
      destinationSearchError = null,
      isDiscoveryZoneDirty = true,
      sessionMessage = TripArchitectMessage.DestinationSelected(place.displayName),
    )

  /**
   * Looks first in the current search results, then at the already selected place. That lets the
   * same place be chosen again after the results were cleared.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.selectDestinationPlace(placeId: String) {
    var place: TripArchitectDestinationPlace? = null
    withState {
      place =
        destinationSearchResults.firstOrNull { it.id == placeId }
          ?: selectedDestinationPlace?.takeIf { it.id == placeId }
    }
    // An unknown place id ends the handler without any state change.
    val selected = place ?: return
    updateState { applySelectedPlace(selected) }
    startHomeSuggestionsRefresh(includeOsm = true)
    startRoutePreviewRefresh()
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resolveDestinationPlaceForPlanning() {
    var shouldResolve = false
    withState {
      // A search is tried only when nothing has been chosen, no place and no map point, and there
      // are at least 2 non-blank characters to search for.
      shouldResolve =
        selectedDestinationPlace == null &&
          mapDestinationPoint == null &&
          directionAreaInput.trim().length >= 2
    }
    if (!shouldResolve) return
    // The Boolean result is ignored. The draft save continues whether or not the search applied a
    // place, and validation decides what is missing.
    searchDestinationPlace()
  }

  private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.generateLocalCandidates(
    openPlanTabAfterSuccess: Boolean = false,
  ) {
    // The version goes up before the old job is cancelled. A job whose IO call already returned
    // sees the new number and discards its result; for example, job 3 finishing after a new call
    // has set the version to 4 changes nothing.
    val generationVersion = ++candidateGenerationVersion
    candidateGenerationJob?.cancel()
    // Launched in the pipeline scope, so the intent returns at once while generation keeps
    // running.
    candidateGenerationJob =
      launch {
        generateLocalCandidatesInternal(openPlanTabAfterSuccess, generationVersion)
      }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.generateLocalCandidatesInternal(
    openPlanTabAfterSuccess: Boolean,
    generationVersion: Long,
  ) {
    val sessionId = Ref.ObjectRef<String?>()
    val request = Ref.ObjectRef<PlannerRequest?>()
    // Snapshot the basket items used for this generation.
    val generationBasketItems = Ref.ObjectRef<List<TripBasketItem>>()
    // The session id, request and basket are copied out together from one state snapshot.
    withState {
      captureGenerationInputs(sessionId, request, generationBasketItems)
    }
    // Without a session or confirmed request in state, the current draft is saved first and its
    // session, request and basket are used instead. If the save yields null, generation stops
    // with no further state change.
    if (sessionId.element == null || request.element == null) {
      // The save already reported its error in state, so returning here leaves state as it is.
      val savedDraft = saveCurrentDraft(TripArchitectMessage.PlanPreparedLocally) ?: return
      sessionId.element = savedDraft.session.sessionId
      request.element = savedDraft.request
      generationBasketItems.element = savedDraft.basketItems
    }
    // Both values are non-null here: either state had them, or the saved draft supplied them.
    val generationSessionId = requireNotNull(sessionId.element)
    val generationRequest = requireNotNull(request.element)
    // Shows that generation is in progress before the IO call starts.
    updateState { withCandidateGenerationInProgress() }

    val result: Result<TripArchitectPlanningResult> = withContext(Dispatchers.IO) {
      val outcome = runCatching {
        // Partial results go to generationResultCollector together with this generation's version,
        // the container and the pipeline.
        planningRepository.generateCandidatesForRequest(
          sessionId = generationSessionId,
          request = generationRequest,
          basketItems = generationBasketItems.element,
          onPartialResult = generationResultCollector(generationVersion, this@TripArchitectContainer, this@generateLocalCandidatesInternal),
        )
      }
      // Cancellation must propagate instead of being reported as a failed generation.
      val cancellation = outcome.exceptionOrNull()
      if (cancellation is CancellationException) throw cancellation
      outcome
    }
    if (generationVersion != candidateGenerationVersion) {
      // A newer request owns the UI state. Do not let old results or failures flash in.
      return
    }
    // The failure is reported with the mode and basket size as metadata, then
    // failedGenerationUpdate writes the error state.
    if (result.isFailure) {
      val failure = result.exceptionOrNull()
      if (failure != null) {
        reportTripArchitectFailure(
          surface = TripArchitectDiagnosticsSurface.PlanDraft,
          throwable = failure,
          metadata = mapOf(
            "operation" to "generate_candidates",
            "mode" to generationRequest.mode.name,
            "basketItems" to generationBasketItems.element.size.toString(),
          ),
          diagnosticsDataSource = diagnosticsDataSource,
          diagnosticAtByKey = tripArchitectDiagnosticAtByKey,
        )
      }
      updateState(failedGenerationUpdate())
      return
    }
    // getOrThrow cannot throw here because the failure path returned.
    val planningResult = result.getOrThrow()
    val shouldClearExecution = Ref.BooleanRef()
    // An execution whose candidate is gone from the new candidates is cleared.
    withState(clearExecutionCheck(shouldClearExecution, planningResult))
    // The Ref is set by clearExecutionCheck while it reads the current state. It is also passed to
    // updateAfterGeneration, so the state change and the persisted clear follow the same decision.
    if (shouldClearExecution.element) {
      // Clear the persisted execution handoff off the main thread.
      withContext(Dispatchers.IO) {
        executionPersistence.clear()
      }
    }
    // The persisted execution is already cleared at this point, so state and storage agree before
    // the new candidates appear.
    updateState(updateAfterGeneration(planningResult, shouldClearExecution, openPlanTabAfterSuccess))
  }

  // Reads the current centre and bounds, then refreshes the home suggestions around them.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.searchCurrentZone() {
    // IntRef starts at 0, so the radius is 0 unless captureZoneSearchTarget sets it.
    val currentCenter = Ref.ObjectRef<GeoPoint?>()
    val currentBounds = Ref.ObjectRef<ServerDiscoveryBoundingBoxDto?>()
    val currentRadius = Ref.IntRef()

    withState {
      captureZoneSearchTarget(this, currentCenter, currentBounds, currentRadius)
    }

    // The captured zone target is written back to state before the refresh starts;
    // refreshHomeSuggestions then reads it from state.
    updateState {
      applyZoneSearchTarget(this, currentCenter, currentBounds, currentRadius)
    }

    // With neither a centre nor bounds there is nothing to search around, so no request is sent.
    if (currentCenter.element != null || currentBounds.element != null) {
      startHomeSuggestionsRefresh(includeOsm = true)
    }
  }

  // Cancels any earlier refresh and launches a new one tagged with a fresh request version.
  private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startHomeSuggestionsRefresh(
    includeOsm: Boolean
  ) {
    // Cancel first, then take a new version. A job that cannot be interrupted in time still sees a
    // newer version and drops its result.
    homeSuggestionsJob?.cancel()
    homeSuggestionsRequestVersion += 1
    val requestVersion = homeSuggestionsRequestVersion

    // The version is captured by value for the coroutine; the field may change again before the
    // coroutine runs.
    homeSuggestionsJob = launch {
      refreshHomeSuggestions(includeOsm, requestVersion)
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.refreshHomeSuggestions(
    includeOsm: Boolean,
    requestVersion: Long,
  ) {
    var center: GeoPoint? = null
    var bbox: ServerDiscoveryBoundingBoxDto? = null
    var radiusMeters = 0
    var categories: Set<TripArchitectContentCategory> = emptySet()
    var query: String? = null

    // Snapshot the discovery inputs from the current state.
    withState {
      // The last searched zone centre wins over the active one. Only the bounding box of the last
      // discovery search is used, not the visible map bounds.
      center = lastDiscoveryZoneCenter ?: activeDiscoveryZoneCenter
      bbox = lastDiscoveryMapBounds
      radiusMeters = discoveryRadiusMeters
      categories = selectedContentCategories
      // A blank direction input is sent as a null query rather than an empty string.
      query = directionAreaInput.trim().ifBlank { null }
    }

    // Both flags are set even when this request ends up stale; the newer request sets them again
    // itself.
    updateState {
      copy(isLoadingHomeSuggestions = true, homeSuggestionsError = null)
    }

    val result = withContext(Dispatchers.IO) {
      runCatching {
        discoveryRepository.loadSuggestions(
          center,
          bbox,
          radiusMeters,
          categories,
          query,
          includeOsm,
        )
      }
    }

    val failure = result.exceptionOrNull()
    // Cancellation is rethrown before the state update, so a cancelled request never writes a
    // result or an error.
    if (failure != null && failure is CancellationException) throw failure

    updateState {
      // A newer request has bumped homeSuggestionsRequestVersion, so this result is stale and is
      // dropped; loading and error fields stay as that newer request set them.
      if (homeSuggestionsRequestVersion != requestVersion) return@updateState this
      // On failure the earlier suggestions stay in state and only the error is added.
      result.fold(
        onSuccess = { suggestions ->
          copy(
            isLoadingHomeSuggestions = false,
            homeSuggestions = suggestions,
            homeSuggestionsError = null,
          )
        },
        onFailure = {
          copy(
            isLoadingHomeSuggestions = false,
            homeSuggestionsError = TripArchitectMessage.HomeSuggestionsLoadFailed,
          )
        },
      )
    }

    // Failures are reported even when the result was dropped as stale. The metadata records only
    // whether a bounding box was used, not its coordinates.
    result.exceptionOrNull()?.let { throwable ->
      reportTripArchitectFailure(
        surface = TripArchitectDiagnosticsSurface.HomeSuggestions,
        throwable = throwable,
        metadata = mapOf(
          "operation" to "home_suggestions",
          "includeOsm" to includeOsm.toString(),
          "hasBbox" to (bbox != null).toString(),
        ),
        diagnosticsDataSource = diagnosticsDataSource,
        diagnosticAtByKey = tripArchitectDiagnosticAtByKey,
      )
    }
  }

  /**
   * Every caller goes through here, so at most one route preview calculation is running at a time.
   */
  private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startRoutePreviewRefresh() {
    routePreviewJob?.cancel()
    routePreviewJob = launch {
      // refreshRoutePreviewIfPossible is not an extension function, so the pipeline context is
      // passed to it explicitly.
      refreshRoutePreviewIfPossible(this@startRoutePreviewRefresh)
    }
  }

  private suspend fun refreshRoutePreviewIfPossible(
    pipeline: PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>,
  ) {
    // Runs first so that a route starting at the current location has that point before the
    // waypoints are built.
    pipeline.resolveCurrentAnchorForPreview()

    var waypoints = emptyList<GeoPoint>()
    var request: PlannerRequest? = null
    var requestKey: String? = null
    var rerollToken: String? = null
    var hasRenderablePreview = false
    pipeline.withState {
      waypoints = routePreviewWaypoints()
      request = plannerRequest
      requestKey = routePreviewRequestKey
      rerollToken = routePreviewRerollToken
      // A preview with at least two points can be drawn; that counts as a preview already shown.
      hasRenderablePreview = routePreviewPoints.size >= 2
    }

    // With fewer than two waypoints no route exists, so the preview state is cleared and no
    // request is sent.
    if (waypoints.size < 2) {
      pipeline.updateState {
        withClearedRoutePreviewState()
      }
      return
    }

    // There are at least two waypoints here, and plannerRequest is required to be present; a null
    // throws and ends in recover.
    val finalRequest = requireNotNull(request)
    // The key is built from the waypoints and the request. Equal keys mean the inputs have not
    // changed since the last calculation.
    val baseRequestKey = routePreviewBaseRequestKey(waypoints, finalRequest)
    val requestChanged = requestKey != baseRequestKey
    // A reroll token only applies to the request it was issued for.
    val effectiveRerollToken = rerollToken.takeUnless { requestChanged }

    // With an unchanged key the effective token equals the stored one, so this skips the request
    // whenever the key is unchanged and a drawable preview exists. rerollRoutePreviewVariants
    // clears the points, which makes the reroll case fetch anyway.
    if (!requestChanged && effectiveRerollToken == rerollToken && hasRenderablePreview) {
      pipeline.updateState {
        copy(isLoadingRoutePreview = false, routePreviewError = null)
      }
      return
    }

    // The key is stored before the IO call, so a later refresh with other inputs takes the key
    // over and this call's result is ignored. A changed request resets the reroll count to 0.
    pipeline.updateState {
      copy(
        isLoadingRoutePreview = true,
        routePreviewError = null,
        routePreviewRequestKey = baseRequestKey,
        routePreviewRerollToken = effectiveRerollToken,
        routePreviewRerollCount = if (requestChanged) 0 else routePreviewRerollCount,
      )
    }
    // Only the waypoints, the request and the effective reroll token go to the routing repository.
    val previewResult = withContext(Dispatchers.IO) {
      runCatching {
        routingRepository.calculatePreviewRoute(
          waypoints = waypoints,
          request = finalRequest,
          rerollToken = effectiveRerollToken,
        )
      }
    }
    // A cancelled calculation leaves the loading flag as it is; the refresh that replaced it sets
    // it again.
    previewResult.exceptionOrNull()?.let {
      if (it is CancellationException) throw it
    }
    // The metadata records the waypoint count and the request's mode, vehicle profile and
    // adventure road preference.
    previewResult.exceptionOrNull()?.let {
      pipeline.reportTripArchitectFailure(
        surface = TripArchitectDiagnosticsSurface.RoutePreview,
        throwable = it,
        metadata = mapOf(
          "operation" to "route_preview",
          "waypoints" to waypoints.size.toString(),
          "mode" to finalRequest.mode.name,
          "vehicleProfile" to finalRequest.vehicleProfile.name,
          "adventureRoadPreference" to finalRequest.adventureRoadPreference.name,
        ),
        diagnosticsDataSource = diagnosticsDataSource,
        diagnosticAtByKey = tripArchitectDiagnosticAtByKey,
      )
    }
    pipeline.updateState {
      // A newer request has taken the key meanwhile: this result is stale.
      if (routePreviewRequestKey != baseRequestKey) return@updateState this
      // On success the first variant becomes the selected one. The confirmed variant id is not
      // changed here.
      previewResult.fold(
        onSuccess = { preview ->
          val variants = preview.variants.map { it.toRouteVariantUi() }
          copy(
            isLoadingRoutePreview = false,
            routePreviewError = null,
            routePreviewPoints = preview.points,
            routePreviewDistanceMeters = preview.distanceMeters,
            routePreviewDurationSeconds = preview.durationSeconds,
            routePreviewVariants = variants,
            selectedRoutePreviewVariantId = variants.firstOrNull()?.variantId,
            routePreviewRankingRunId = preview.rankingRunId,
          )
        },
        onFailure = {
          copy(
            isLoadingRoutePreview = false,
            routePreviewError = TripArchitectMessage.RoutePreviewCalculationFailed,
          )
        },
      )
    }
  }

  /**
   * A field-by-field copy of the repository variant into the UI model.
   */
  private fun TripArchitectRoutePreviewVariant.toRouteVariantUi(): TripArchitectRouteVariantUi =
    TripArchitectRouteVariantUi(
      variantId = variantId,
      label = label,
      strategy = strategy,
      points = points,
      distanceMeters = distanceMeters,
      durationSeconds = durationSeconds,
      source = source,
      corridor = corridor,
      ranking = ranking,
    )

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.rerollRoutePreviewVariants() {
    var waypoints: List<GeoPoint> = emptyList()
    var request: PlannerRequest? = null
    // Only the waypoints and the request are read; the stored key and token are replaced below.
    withState {
      waypoints = routePreviewWaypoints()
      request = plannerRequest
    }
    // The same two-waypoint minimum as in refreshRoutePreviewIfPossible.
    if (waypoints.size >= 2) {
      val baseKey = routePreviewBaseRequestKey(
        waypoints = waypoints,
        request = requireNotNull(request),
      )
      // The new base key is stored before the refresh starts, with a fresh reroll token and
      // without the drawn variants, so the refresh asks for new ones.
      updateState {
        // Example: with key K and count 2, a reroll stores K, a new token T and count 3, and
        // clears the points. The refresh then finds K unchanged and nothing drawable, so it
        // fetches with T and keeps count 3.
        copy(
          routePreviewRequestKey = baseKey,
          routePreviewRerollToken = newRoutePreviewRerollToken(),
          routePreviewRerollCount = routePreviewRerollCount + 1,
          routePreviewPoints = emptyList(),
          routePreviewVariants = emptyList(),
          selectedRoutePreviewVariantId = null,
        )
      }
      startRoutePreviewRefresh()
    } else {
      // Without enough waypoints a reroll cannot ask for anything, so the preview is cleared as in
      // a normal refresh.
      updateState { withClearedRoutePreviewState() }
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addHomeSuggestionToPlan(
    suggestionId: String,
  ) {
    // Home suggestions change the waypoints, so the route is recalculated after the add.
    addSuggestionToPlan(
      suggestionId = suggestionId,
      findSuggestion = { visibleHomeSuggestions.firstOrNull { it.suggestionId == suggestionId } },
      missingMessage = TripArchitectMessage.SuggestionNeedsZoneOrProviderData,
      recalculateRouteAfterAdd = true,
    )
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addRouteCorridorPoiToPlan(
    suggestionId: String,
  ) {
    // Corridor points of interest lie along the current route, which is kept.
    addSuggestionToPlan(
      suggestionId = suggestionId,
      findSuggestion = { routeCorridorPoiSuggestions.firstOrNull { it.suggestionId == suggestionId } },
      missingMessage = TripArchitectMessage.PoiNeedsCorridorData,
      recalculateRouteAfterAdd = false,
    )
  }

  // Adds the suggestion's basket item to the active session, then optionally refreshes the route preview.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addSuggestionToPlan(
    suggestionId: String,
    findSuggestion: TripArchitectUiState.() -> TripArchitectSuggestion?,
    missingMessage: TripArchitectMessage,
    recalculateRouteAfterAdd: Boolean,
  ) {
    // Filled by selectSuggestion from one state snapshot, together with the matching suggestion.
    val activeSessionId = Ref.ObjectRef<String?>()
    val suggestion = Ref.ObjectRef<TripArchitectSuggestion?>()

    withState {
      selectSuggestion(activeSessionId, suggestion, findSuggestion)
    }

    // A suggestion that is no longer in the list it came from ends the handler without a message.
    val targetSuggestion = suggestion.element ?: return
    val basketItem = targetSuggestion.basketItem
    // A suggestion without a basket item cannot be added. The caller's message explains what data
    // is missing, such as the zone, provider or corridor data.
    if (basketItem == null) {
      updateState {
        withSuggestionMissingMessage(missingMessage)
      }
      return
    }

    updateState {
      // Marks this suggestion as being added before the write, so the UI shows that the add is in
      // progress.
      markSuggestionAdding(this, suggestionId)
    }

    // runCatching turns a repository exception into a failed result, so the failure branch
    // shows SuggestionAddFailed.
    val addResult = withContext(Dispatchers.IO) {
      runCatching {
        // addedFrom maps the suggestion's source to the session item origin. A null session id
        // goes to the repository as is.
        basketRepository.addItemToActiveSession(
          activeSessionId = activeSessionId.element,
          item = basketItem,
          addedFrom = targetSuggestion.source.toSessionItemSource(),
        )
      }
    }

    updateState {
      // finishSuggestionAdd applies both outcomes and receives the route flag and the suggestion.
      finishSuggestionAdd(this, addResult, recalculateRouteAfterAdd, suggestionId, targetSuggestion)
    }

    // The preview refresh starts only after a successful add, and only for home suggestions, which
    // move the waypoints.
    if (addResult.isSuccess && recalculateRouteAfterAdd) {
      startRoutePreviewRefresh()
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.addRoutePreviewVariantToPlan(
    variantId: String
  ) {
    val activeSessionId = Ref.ObjectRef<String?>()
    val selectedVariant = Ref.ObjectRef<TripArchitectRouteVariantUi?>()
    val corridorWidthMeters = Ref.IntRef()
    val isAlreadyConfirmedSnapshot = Ref.BooleanRef()
    withState {
      // selectRoutePreviewVariant fills the session id, the matching variant, the corridor width
      // and whether that variant is already the confirmed snapshot.
      selectRoutePreviewVariant(activeSessionId, selectedVariant, corridorWidthMeters, isAlreadyConfirmedSnapshot, variantId)
    }
    val variant = selectedVariant.element
    if (variant == null) {
      updateState { withRouteVariantRequired() }
      return
    }
    // A variant needs at least two points to be stored as a route or searched along.
    if (variant.points.size < 2) {
      updateState { withRouteVariantMissingGeometry() }
      return
    }
    // A snapshot that is already confirmed only needs its corridor POIs refreshed.
    if (isAlreadyConfirmedSnapshot.element) {
      startRouteCorridorPoisRefresh(variant, corridorWidthMeters.element)
      return
    }
    // The confirmation time is taken once on the caller's side and built into the basket item.
    val confirmedAt = System.currentTimeMillis()
    val snapshotResult = withContext(Dispatchers.IO) {
      runCatching {
        // A chosen route variant is always recorded as a manual addition.
        basketRepository.addItemToActiveSession(
          activeSessionId = activeSessionId.element,
          item = variant.toRoutePreviewBasketItem(confirmedAt),
          addedFrom = BuilderSessionItemAddedFrom.MANUAL,
        )
      }
    }
    // On failure nothing is persisted and no corridor search starts.
    if (snapshotResult.isFailure) {
      updateState { withRouteVariantAddFailed() }
      return
    }
    val snapshot = snapshotResult.getOrThrow()
    // Saved under the session id that the basket write returned, which is the key
    // restoreActiveSession reads. This call is outside runCatching, so a failure here propagates
    // out of the handler.
    withContext(Dispatchers.IO) {
      routePreviewSnapshotPersistence.save(
        sessionId = snapshot.session.sessionId,
        variant = variant,
      )
    }
    updateState {
      // The basket snapshot is applied first, then the variant is marked as added.
      withBasketSnapshot(snapshot).withRouteVariantAdded(variant)
    }
    // The corridor refresh starts only after the basket state is in place, using the preview's
    // width.
    startRouteCorridorPoisRefresh(variant, corridorWidthMeters.element)
  }

  internal fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startRouteCorridorPoisRefreshForConfirmedVariant() {
    // Called when the corridor width changes, after the new width is already in state.
    routeCorridorPoisJob?.cancel()
    routeCorridorPoisJob = launch {
      this@startRouteCorridorPoisRefreshForConfirmedVariant.refreshRouteCorridorPoisForConfirmedVariant()
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.refreshRouteCorridorPoisForConfirmedVariant() {
    var variant: TripArchitectRouteVariantUi? = null
    // The 1000 is only an initial value; withState always replaces it with the width in state.
    var corridorWidthMeters = 1000
    withState {
      // The confirmed id is looked up among the current variants. After a restore the list may not
      // contain it, and then the basket's active snapshot is used. Without a confirmed id nothing
      // is loaded.
      variant = confirmedRoutePreviewVariantId?.let { id ->
        routePreviewVariants.firstOrNull { it.variantId == id } ?: basketItems.activeRoutePreviewSnapshot()
      }
      corridorWidthMeters = routeCorridorWidthMeters
    }
    variant?.let { confirmedVariant ->
      loadRouteCorridorPois(confirmedVariant, corridorWidthMeters)
    }
  }

  private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startRouteCorridorPoisRefresh(
    variant: TripArchitectRouteVariantUi,
    corridorWidthMeters: Int,
  ) {
    // A new corridor search cancels the previous one, so only the last chosen variant or width
    // loads.
    routeCorridorPoisJob?.cancel()
    routeCorridorPoisJob = launch {
      this@startRouteCorridorPoisRefresh.loadRouteCorridorPois(variant, corridorWidthMeters)
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.loadRouteCorridorPois(
    variant: TripArchitectRouteVariantUi,
    corridorWidthMeters: Int,
  ) {
    // Clears the earlier error but keeps the earlier points of interest until the new result
    // arrives.
    updateState {
      copy(isLoadingRouteCorridorPois = true, routeCorridorPoisError = null)
    }
    val result = withContext(Dispatchers.IO) {
      runCatching {
        // The search uses the variant's points and the corridor width in meters.
        discoveryRepository.loadRouteCorridorPoiSuggestions(
          routePoints = variant.points,
          corridorWidthMeters = corridorWidthMeters,
        )
      }
    }
    // Cancellation is rethrown from inside onFailure, so a cancelled search updates nothing and is
    // not reported.
    result.onFailure { error ->
      if (error is CancellationException) {
        throw error
      }
      reportTripArchitectFailure(
        surface = TripArchitectDiagnosticsSurface.RouteCorridorPois,
        throwable = error,
        metadata = mapOf(
          "operation" to "route_corridor_pois",
          "routePoints" to variant.points.size.toString(),
          "corridorWidthMeters" to corridorWidthMeters.toString(),
        ),
        diagnosticsDataSource = diagnosticsDataSource,
        diagnosticAtByKey = tripArchitectDiagnosticAtByKey,
      )
    }
    updateState {
      // No staleness check is done here; only the cancel in the start methods stops an older
      // search from writing.
      result.fold(
        onSuccess = { suggestions ->
          copy(
            isLoadingRouteCorridorPois = false,
            routeCorridorPoiSuggestions = suggestions,
            routeCorridorPoiRouteVariantId = variant.variantId,
            routeCorridorWidthMeters = corridorWidthMeters,
            sessionMessage = TripArchitectMessage.RouteCorridorPoisFound(suggestions.size),
          )
        },
        onFailure = {
          copy(
            isLoadingRouteCorridorPois = false,
            routeCorridorPoisError = TripArchitectMessage.RouteCorridorPoisLoadFailed,
          )
        },
      )
    }
  }

  // Resolves the current location when a planning anchor waits for it; returns false when no
  // location could be resolved.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resolveCurrentAnchorsForPlanning(): Boolean {
    var needsCurrent = false
    withState {
      // The mode picks the toggle: walk-only plans look at the walk base toggle, all others at the
      // start toggle. For example, walk-only with the walk base toggle on and no location yet
      // needs a lookup.
      needsCurrent = currentLocationPoint == null && if (selectedMode == PlannerMode.WALK_ONLY) {
        useCurrentLocationAsWalkBase
      } else {
        useCurrentLocationAsStart
      }
    }
    // Nothing to resolve: a location is known or no anchor uses it.
    if (!needsCurrent) return true
    // Planning stays marked not ready during the lookup.
    updateState {
      copy(isResolvingCurrentLocation = true)
    }
    // The platform lookup runs on the IO dispatcher and gives null when no location is available.
    val current = withContext(Dispatchers.IO) { appContext.resolveTripArchitectCurrentLocation() }
    updateState {
      // A location set during the lookup is kept.
      copy(
        currentLocationPoint = currentLocationPoint ?: current,
        isResolvingCurrentLocation = false,
        sessionError = if (current == null) TripArchitectMessage.CurrentLocationUnavailable else sessionError,
      )
    }
    // Success depends on this lookup, not on a location that another path may have set meanwhile.
    return current != null
  }

  // Uses the current location for the preview's start, if it can be resolved.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resolveCurrentAnchorForPreview() {
    var needsCurrent = false
    withState {
      // Unlike the planning check, either toggle triggers a lookup here, whatever the mode.
      needsCurrent = currentLocationPoint == null && (useCurrentLocationAsStart || useCurrentLocationAsWalkBase)
    }
    if (!needsCurrent) return
    // A failed lookup leaves the state unchanged.
    val current = withContext(Dispatchers.IO) { appContext.resolveTripArchitectCurrentLocation() } ?: return
    updateState {
      copy(currentLocationPoint = currentLocationPoint ?: current)
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.deleteActiveDraft() {
    // Refreshes still running for the draft being deleted are stopped, so their results do not
    // land in the cleared state.
    cancelTransientPlanningJobs()
    val sessionId = Ref.ObjectRef<String?>()
    withState {
      captureActiveSessionId(sessionId)
    }
    // Marks deletion in progress before the IO work starts.
    updateState { withDraftDeletionInProgress() }
    // Deletes the draft, drops its persisted execution and route preview data, then reloads the saved drafts.
    val payload = withContext(Dispatchers.IO) {
      runCatching {
        // A null session id goes to the repository as is.
        val deleted = repository.deleteActiveDraft(sessionId.element)
        // Only the deleted draft's own execution is cleared; another plan's trip keeps running.
        if (executionPersistence.load()?.sessionId == sessionId.element) executionPersistence.clear()
        // Copied into a local val so the null check smart-casts.
        val deletedSessionId = sessionId.element
        if (deletedSessionId != null) {
          routePreviewSnapshotPersistence.clear(deletedSessionId)
        }
        // The delete result is paired with the reloaded summaries, so the saved draft list
        // reflects the deletion.
        deleted to repository.recentSessionSummaries().map { it.toTripArchitectSavedDraftUi() }
      }
    }
    updateState {
      // applyDraftDeletionResult applies both success and failure of the whole IO block.
      applyDraftDeletionResult(payload)
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.saveActiveDraftAndStartNew() {
    // Pending refreshes for the draft being set aside are stopped before the form is cleared.
    cancelTransientPlanningJobs()
    var sessionId: String? = null
    var canSave = false
    withState {
      // Nothing is saved without an active session, or while the draft has no sources and no
      // confirmed request.
      if (activeSessionId == null || (basketItems.isEmpty() && confirmedRequest == null)) {
        return@withState
      }
      sessionId = activeSessionId
      canSave = true
    }
    if (!canSave) {
      // The form is left as it is.
      updateState { copy(isRestoringSession = false, sessionMessage = TripArchitectMessage.NoActivePlanToSave) }
      return
    }
    // The form, the request, the basket, the candidates and the route preview are cleared before
    // the save runs. A failed save shows PlanSaveFailed but does not bring the cleared form back.
    updateState {
      copy(
        isRestoringSession = false,
        isSavingDraft = true,
        activeSessionId = null,
        activeSessionTitle = null,
        startLatInput = "",
        startLonInput = "",
        destinationLatInput = "",
        destinationLonInput = "",
        directionAreaInput = "",
        selectedDestinationPlace = null,
        destinationSearchResults = emptyList(),
        confirmedRequest = null,
        requestFingerprint = null,
        basketItems = emptyList(),
        candidatePlans = emptyList(),
        selectedCandidateId = null,
      ).withClearedRoutePreviewState()
    }
    val payload = withContext(Dispatchers.IO) {
      runCatching {
        // Saves the set-aside draft and clears it as the active one, then reloads the summaries so
        // the saved draft list includes it.
        repository.saveActiveDraftAndClear(sessionId)
        repository.recentSessionSummaries().map { it.toTripArchitectSavedDraftUi() }
      }
    }
    updateState {
      payload.fold(
        onSuccess = { saved ->
          copy(
            isSavingDraft = false,
            savedDrafts = saved,
            sessionMessage = TripArchitectMessage.PlanSavedStartNew,
            sessionError = null,
          )
        },
        onFailure = {
          copy(
            isSavingDraft = false,
            sessionError = TripArchitectMessage.PlanSaveFailed,
          )
        },
      )
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.selectCandidate(
    candidateId: String
  ) {
    // Only the session id and whether the candidate exists are read; the candidate plan itself is
    // not needed.
    var sessionId: String? = null
    var canSelect = false

    withState {
      sessionId = activeSessionId
      canSelect = candidatePlans.any { it.candidateId == candidateId }
    }

    // An id that is not among the current candidates is ignored without a message.
    if (!canSelect) return

    // The selection is shown at once, before it is stored.
    updateState {
      copy(selectedCandidateId = candidateId)
    }

    // Without a session the selection exists only in state.
    val targetSessionId = sessionId ?: return

    val result = withContext(Dispatchers.IO) {
      runCatching { repository.selectCandidate(targetSessionId, candidateId) }
    }

    // A repository failure keeps the local selection and reports that it was not saved.
    result.onFailure {
      updateState {
        copy(
          candidateError = TripArchitectMessage.ActiveVariantSaveFailed
        )
      }
    }
  }

  private fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startCandidateLegReroute(
    legId: String
  ) {
    // A new reroute cancels the previous one, including one for another leg.
    legRerouteJob?.cancel()
    legRerouteJob = launch {
      rerouteCandidateLeg(legId)
    }
  }

  // Reads the current state, checks that the selected candidate plan contains the leg, asks the
  // planning repository for a new route on the IO dispatcher, then writes the result back to state.
  private suspend fun PipelineContext<
    TripArchitectUiState,
    TripArchitectIntent,
    TripArchitectAction
  >.rerouteCandidateLeg(legId: String) {
    // Everything the reroute needs is copied from one state snapshot, so the checks and the IO
    // work use the same candidates.
    var sessionId: String? = null
    var fingerprint: String? = null
    var candidateId: String? = null
    var request: PlannerRequest? = null
    var candidates: List<CandidatePlan> = emptyList()
    var execution: RouteExecutionSessionDto? = null
    withState {
      sessionId = activeSessionId
      fingerprint = requestFingerprint
      candidateId = activeCandidateId
      request = confirmedRequest
      candidates = candidatePlans
      execution = executionSession
    }
    // Without a session, fingerprint, active candidate or confirmed request the reroute ends
    // without a state change.
    val resolvedSessionId = sessionId ?: return
    val resolvedFingerprint = fingerprint ?: return
    val resolvedCandidateId = candidateId ?: return
    val resolvedRequest = request ?: return
    // Returns when the active candidate is missing, because null is not false, or when none of its
    // legs has this id, because none gives true. It continues only when the leg exists.
    if (candidates.firstOrNull { it.candidateId == resolvedCandidateId }?.legs?.none { leg -> leg.legId == legId } != false) return
    updateState {
      copy(
        reroutingLegIds = reroutingLegIds + legId,
        candidateMessage = TripArchitectMessage.ReroutingSelectedLeg,
        candidateError = null,
      )
    }
    val result = withContext(Dispatchers.IO) {
      // Failures become a Result for the update below instead of propagating.
      runCatching {
        // A running execution of this candidate takes the leg through the server and is stored,
        // as replan-from-here does.
        val running = execution?.takeIf { it.candidateId == resolvedCandidateId }?.let { session ->
          val leg = candidates.first { it.candidateId == resolvedCandidateId }.legs.first { it.legId == legId }
          // The leg's start point is sent as the current location, and the continued execution is
          // saved locally before it is used.
          planningRepository.continueExecutionFromCurrentLocation(session.executionId, leg.from, resolvedRequest, leg)
            .also { executionPersistence.save(it) }
        }
        // With a running execution, only the candidate it returns replaces the old one. Otherwise
        // the planning repository reroutes the leg inside the stored candidate set.
        val updatedCandidates = running?.let { session ->
          candidates.map { if (it.candidateId == session.candidateId) session.candidate.toCandidatePlan() else it }
        } ?: planningRepository.rerouteCandidateLeg(
          sessionId = resolvedSessionId,
          requestFingerprint = resolvedFingerprint,
          candidates = candidates,
          candidateId = resolvedCandidateId,
          legId = legId,
          request = resolvedRequest
        )
        running to updatedCandidates
      }
    }
    // A cancelled reroute, for example one replaced by a newer reroute, writes nothing to state.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    updateState {
      result.fold(
        onSuccess = { (running, updatedCandidates) ->
          copy(
            reroutingLegIds = reroutingLegIds - legId,
            candidatePlans = updatedCandidates,
            executionSession = running ?: executionSession,
            candidateMessage = TripArchitectMessage.SelectedLegUpdated,
          )
        },
        onFailure = {
          copy(
            reroutingLegIds = reroutingLegIds - legId,
            candidateMessage = null,
            candidateError = TripArchitectMessage.SelectedLegRerouteFailed,
          )
        },
      )
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.startExecution() {
    // Starting needs a location when an anchor uses the current position; a failed lookup has
    // already set its error.
    if (resolveCurrentAnchorsForPlanning().not()) {
      return
    }

    var sessionId: String? = null
    var candidate: CandidatePlan? = null
    var location: GeoPoint? = null
    withState {
      sessionId = activeSessionId
      candidate = primaryCandidate()
      // Without a known location the primary candidate supplies a start point based on the
      // confirmed request.
      location = currentLocationPoint ?: primaryCandidate()?.executionStartFallback(confirmedRequest)
    }

    // A missing session, candidate or location ends the handler without a message.
    val activeSessionId = sessionId ?: return
    val activeCandidate = candidate ?: return
    val activeLocation = location ?: return

    updateState {
      copy(
        isUpdatingExecution = true,
        candidateMessage = null,
        candidateError = null,
      )
    }

    val result = withContext(Dispatchers.IO) {
      runCatching {
        // The local save is inside runCatching, so a failure to persist counts as a failed start.
        planningRepository.startExecution(activeSessionId, activeCandidate, activeLocation)
          .also { executionPersistence.save(it) }
      }
    }

    updateState {
      result.fold(
        onSuccess = { execution ->
          copy(
            isUpdatingExecution = false,
            executionSession = execution,
            candidateMessage = TripArchitectMessage.TripGuideStarted,
            candidateError = null,
          )
        },
        onFailure = {
          copy(
            isUpdatingExecution = false,
            candidateError = TripArchitectMessage.TripGuideStartFailed,
          )
        },
      )
    }
    if (result.isFailure) {
      return
    }
    // Navigation to home is sent only after a successful start and after state shows the running
    // execution.
    action(TripArchitectAction.NavigateToHomeAfterExecutionStarted)
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.stopExecution() {
    // The stop shows progress while it runs and clears any earlier candidate error.
    updateState {
      copy(
        isUpdatingExecution = true,
        candidateError = null,
      )
    }
    val result = withContext(Dispatchers.IO) {
      runCatching {
        // Stopping clears only the locally persisted execution; no planning repository call is
        // made.
        executionPersistence.clear()
      }
    }
    updateState {
      result.fold(
        onSuccess = {
          copy(
            isUpdatingExecution = false,
            executionSession = null,
            candidateMessage = TripArchitectMessage.TripGuideStopped,
          )
        },
        onFailure = {
          copy(
            isUpdatingExecution = false,
            candidateError = TripArchitectMessage.TripGuideStopFailed,
          )
        },
      )
    }
  }

  // Marks the given stage of the current execution as completed and writes the outcome back into state.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.completeExecutionStage(
    stageIndex: Int,
  ) {
    var executionId: String? = null
    // currentExecutionId gives null when there is no running execution, and then the handler ends
    // without a change.
    withState { executionId = currentExecutionId() }
    val resolvedExecutionId = executionId ?: return

    updateState { withExecutionStageInProgress() }

    val result = withContext(Dispatchers.IO) {
      runCatching {
        // The stage is always set to the status "COMPLETED"; the repository decides what that does
        // to the execution.
        planningRepository.updateExecutionStage(resolvedExecutionId, stageIndex, "COMPLETED")
      }
    }

    // The container is passed along with the result to applyExecutionStageResult.
    updateState { applyExecutionStageResult(this@TripArchitectContainer, result) }
  }

  /**
   * Resumes the running execution from the device's current location: reads the execution and
   * request from state, resolves the location off the main thread, then asks the planner and
   * publishes the result.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.continueExecutionFromCurrentLocation() {
    var executionId: String? = null
    var request: PlannerRequest? = null
    withState {
      // executionIdAndRequest returns the running execution's id and the confirmed request as a
      // pair.
      val (id, confirmed) = executionIdAndRequest()
      executionId = id
      request = confirmed
    }
    // Locals are needed because the withState lambda assigns captured vars, which Kotlin
    // cannot smart-cast; with no active execution or request this returns without any
    // state change.
    val executionIdValue = executionId ?: return
    val requestValue = request ?: return
    // A fresh lookup runs every time; a location already in state is not reused for the replan.
    val location = withContext(Dispatchers.IO) { appContext.resolveTripArchitectCurrentLocation() }
    if (location == null) {
      // A failed lookup shows its own message and sends nothing to the planner.
      updateState {
        withCurrentLocationForReplanUnavailable()
      }
      return
    }

    updateState {
      withReplanFromCurrentLocationInProgress()
    }

    val result = withContext(Dispatchers.IO) {
      runCatching {
        planningRepository.continueExecutionFromCurrentLocation(
          executionId = executionIdValue,
          currentLocation = location,
          request = requestValue,
        )
      }
    }

    updateState {
      // The location used for the replan is passed along with the result and the container.
      applyReplanFromCurrentLocationResult(result, this@TripArchitectContainer, location)
    }
  }

  // Builds a walk chain for one stop zone of the selected candidate off the main dispatcher.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.generateWalkChain(zoneId: String) {
    val candidateId = Ref.ObjectRef<String?>()
    val zone = Ref.ObjectRef<StopZone?>()
    val maxWalkMinutes = Ref.IntRef()
    // walkChainLookup builds the lambda that withState runs; it fills the candidate id, the zone
    // and the walk limit for the given zone id. The IntRef starts at 0 unless it is set.
    withState(walkChainLookup(candidateId, zone, maxWalkMinutes, zoneId))
    // A zone that cannot be found in the selected candidate ends the handler without a change.
    val resolvedCandidateId = candidateId.element ?: return
    val resolvedZone = zone.element ?: return
    // Adds the zone to the set being generated, so each zone shows its own loading state.
    updateState(walkChainGeneratingAdder(zoneId))
    val result = withContext(Dispatchers.IO) {
      runCatching { discoveryRepository.generateWalkChain(resolvedZone, maxWalkMinutes.element) }
    }
    // Both outcomes clear the loading zone; the chain merges into the candidate current at this
    // point.
    updateState {
      result.fold(
        onSuccess = { chain ->
          copy(
            generatingWalkZoneIds = generatingWalkZoneIds - zoneId,
            candidatePlans = candidatePlans.map { plan ->
              if (plan.candidateId == resolvedCandidateId) {
                // Any chain already stored for this zone is removed before the new one is
                // appended. For example, chains for zones A and B plus a new B chain give A
                // followed by the new B.
                plan.copy(walkChains = plan.walkChains.filterNot { it.zoneId == zoneId } + chain)
              } else {
                plan
              }
            },
            candidateMessage = TripArchitectMessage.WalkZoneGenerated,
          )
        },
        onFailure = {
          copy(
            generatingWalkZoneIds = generatingWalkZoneIds - zoneId,
            candidateError = TripArchitectMessage.WalkZoneGenerateFailed,
          )
        },
      )
    }
  }

  // Moves a stop zone to another stage of the running route execution.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.applyScheduleRepair(
    stopZoneId: String,
    toStageIndex: Int,
  ) {
    val executionId = Ref.ObjectRef<String?>()
    // captureExecutionId writes the running execution's id into the Ref; with no execution the
    // repair is skipped.
    withState { captureExecutionId(this, executionId) }
    val resolvedExecutionId = executionId.element ?: return
    // The earlier repair state is cleared before the request is sent.
    updateState { clearScheduleRepairState(this) }
    val result = withContext(Dispatchers.IO) {
      // The repository gets the execution id, the stop zone id and the target stage index.
      runCatching { planningRepository.applyScheduleRepair(resolvedExecutionId, stopZoneId, toStageIndex) }
    }
    updateState {
      // finishScheduleRepair applies the outcome and is given the container.
      finishScheduleRepair(this, result, this@TripArchitectContainer)
    }
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.moveStopZoneToStage(
    stopZoneId: String,
    toStageIndex: Int,
  ) {
    var sessionId: String? = null
    var requestFingerprint: String? = null
    var candidates: List<CandidatePlan> = emptyList()
    var activeCandidateId: String? = null
    var completedPrepStages: Set<Int> = emptySet()
    withState {
      sessionId = this.activeSessionId
      requestFingerprint = this.requestFingerprint
      candidates = this.candidatePlans
      activeCandidateId = this.activeCandidateId
      // Stages before the running execution's active stage are done.
      completedPrepStages = (0 until (executionSession?.activeStageIndex ?: 0)).toSet()
    }
    val safeSessionId = sessionId
    val safeFingerprint = requestFingerprint
    val safeCandidateId = activeCandidateId
    // Missing plan data ends with MoveStopFailed instead of returning without a message.
    if (safeSessionId == null || safeFingerprint == null || safeCandidateId == null) {
      updateState { copy(candidateError = TripArchitectMessage.MoveStopFailed) }
      return
    }
    // Moving a stop into a day that is already done is refused before any IO.
    if (toStageIndex in completedPrepStages) {
      updateState { copy(candidateError = TripArchitectMessage.CannotMoveStopToCompletedDay) }
      return
    }
    val outcome = withContext(Dispatchers.IO) {
      runCatching {
        // The whole candidate list from the snapshot is sent together with the active candidate
        // id, the stop zone and the target stage.
        planningRepository.moveStopZoneToStage(
          sessionId = safeSessionId,
          requestFingerprint = safeFingerprint,
          candidates = candidates,
          candidateId = safeCandidateId,
          stopZoneId = stopZoneId,
          toStageIndex = toStageIndex,
        )
      }
    }
    // applyStopZoneMoveResult builds the reducer from the outcome, the candidate id and the target
    // stage.
    updateState(applyStopZoneMoveResult(outcome, safeCandidateId, toStageIndex))
  }

  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.changeBasketItemUsageMode(
    itemId: String,
    usageMode: BasketItemUsageMode
  ) {
    val sessionId = Ref.ObjectRef<String?>()
    val previousItems = Ref.ObjectRef<List<TripBasketItem>>()
    val hasItem = Ref.BooleanRef()
    val canChangeUsageMode = Ref.BooleanRef()
    val nextItems = Ref.ObjectRef<List<TripBasketItem>>()
    var unchanged = false

    withState {
      // The helper fills the session id, the old items, whether the item exists, whether its usage
      // mode may change and the updated list.
      changeBasketItemUsageModeState(this, sessionId, previousItems, hasItem, canChangeUsageMode, nextItems, itemId, usageMode)
      unchanged = basketItems.find { it.itemId == itemId }?.usageMode == usageMode
    }
    // Nothing is written when the item is gone, does not take a usage mode, or it already has the
    // requested mode.
    if (!hasItem.element || !canChangeUsageMode.element || unchanged) return

    // Show the new usage mode right away; it is rolled back if persisting fails.
    updateState { setBasketItems(nextItems.element) }

    val result = withContext(Dispatchers.IO) {
      runCatching {
        // The repository may return no snapshot. When there is one, the stored candidate selection
        // of its session is reset to null after the change.
        val snapshot = basketRepository.updateItemUsageMode(sessionId.element, itemId, usageMode)
        snapshot?.session?.sessionId?.let { repository.selectCandidate(it, null) }
        snapshot
      }
    }

    result.onFailure {
      // The return inside this inline lambda leaves the whole handler, after the basket list
      // before the change is put back.
      updateState { restorePreviousItems(previousItems.element) }
      return
    }

    val snapshot = result.getOrThrow()
    // Without a repository snapshot, the list shown before the write is kept as the final one.
    val persistedItems = snapshot?.items ?: nextItems.element
    updateState { applySnapshot(snapshot, persistedItems) }
  }

  // Removes a source from the active session's basket and recalculates the route preview.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.removeBasketItem(itemId: String) {
    var sessionId: String? = null
    withState { sessionId = activeSessionId }
    // The item is marked as being removed while the write runs; every branch below removes the
    // mark.
    updateState { copy(removingBasketItemIds = removingBasketItemIds + itemId) }
    val result = withContext(Dispatchers.IO) {
      // A null session id is passed through; the repository answers with a null snapshot when
      // there is nothing to remove from.
      runCatching { basketRepository.removeItemFromActiveSession(sessionId, itemId) }
    }
    updateState {
      val snapshot = result.getOrNull()
      when {
        result.isFailure -> copy(
          removingBasketItemIds = removingBasketItemIds - itemId,
          sessionError = TripArchitectMessage.SourceRemoveFailed,
        )
        // Without a session there was nothing to remove from.
        snapshot == null -> copy(removingBasketItemIds = removingBasketItemIds - itemId)
        else -> withBasketSnapshot(snapshot).copy(
          removingBasketItemIds = removingBasketItemIds - itemId,
          sessionMessage = TripArchitectMessage.SourceRemovedFromPlan,
          sessionError = null,
        )
      }
    }
    // The preview is recalculated only when the item was actually removed, because the basket
    // affects the waypoints.
    if (result.getOrNull() != null) {
      startRoutePreviewRefresh()
    }
  }

  // Switches to a saved draft: the draft open now is saved first, then the chosen one is
  // activated and restored.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.openSavedDraft(sessionId: String) {
    // Refreshes for the draft that is being left are stopped before the switch.
    cancelTransientPlanningJobs()
    val currentSessionId = Ref.ObjectRef<String?>()
    // ActiveSessionIdCapture writes the current session id into the Ref from the state snapshot.
    withState(ActiveSessionIdCapture(currentSessionId)::invoke)
    updateState(ShowSessionRestoringReducer()::invoke)
    val activated = withContext(Dispatchers.IO) {
      runCatching {
        val activeSessionId = currentSessionId.element
        // The draft that is open now is saved only when there is one and it is not the draft being
        // opened.
        if (activeSessionId != null && activeSessionId != sessionId) {
          repository.saveActiveDraftAndClear(activeSessionId)
        }
        repository.activateSession(sessionId)
      }
    }
    // Both an exception and a null activation end with SavedPlanOpenFailed and no restore.
    if (activated.getOrNull() == null) {
      updateState {
        copy(isRestoringSession = false, sessionError = TripArchitectMessage.SavedPlanOpenFailed)
      }
      return
    }
    // The activated session is then read back like at app start. The loading indicator is not set
    // again, but restoreActiveSession clears it at the end.
    restoreActiveSession(showLoading = false)
    updateState(ShowRestoredPlanReducer()::invoke)
  }

  // Switches to a saved draft and starts navigation on its route.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.navigateSavedDraft(sessionId: String) {
    cancelTransientPlanningJobs()
    val currentSessionId = Ref.ObjectRef<String?>()
    // captureActiveSessionIdInto returns a function of the state that fills the Ref.
    withState { captureActiveSessionIdInto(currentSessionId)(this) }
    updateState { withSavedDraftNavigationInProgress()(this) }
    val result = withContext(Dispatchers.IO) {
      // SavedDraftNavigationStarter is given the current session Ref, the target id and the
      // container, and runs with the IO coroutine scope. Its Result is applied to state below.
      SavedDraftNavigationStarter(currentSessionId, sessionId, this@TripArchitectContainer)(this)
    }
    updateState { applySavedDraftNavigationResult(result)(this) }
    if (result.isSuccess) {
      // Navigation is requested only after a successful start, the same action startExecution
      // sends.
      action(TripArchitectAction.NavigateToHomeAfterExecutionStarted)
    }
  }

  // Applies a picked map point to the planner point the target names.
  private fun TripArchitectUiState.withMapPoint(target: TripArchitectMapPickTarget, point: GeoPoint): TripArchitectUiState =
    when (target) {
      // In walk-only mode the start pick sets the walk base; in other modes it sets the route
      // start. Both turn off the matching current-location toggle, so the picked point is used.
      TripArchitectMapPickTarget.START -> if (selectedMode == PlannerMode.WALK_ONLY) {
        copy(
          useCurrentLocationAsWalkBase = false,
          walkBaseLatInput = point.lat.toCoordinateInput(),
          walkBaseLonInput = point.lon.toCoordinateInput(),
        )
      } else {
        copy(
          useCurrentLocationAsStart = false,
          startLatInput = point.lat.toCoordinateInput(),
          startLonInput = point.lon.toCoordinateInput(),
        )
      }
      // A picked destination replaces any chosen place and marks the discovery zone as changed.
      TripArchitectMapPickTarget.DESTINATION -> copy(
        destinationLatInput = point.lat.toCoordinateInput(),
        destinationLonInput = point.lon.toCoordinateInput(),
        selectedDestinationPlace = null,
        isDiscoveryZoneDirty = true,
      )
    }

  /**
   * Routes each intent to the reducer or handler that owns it. Intents that change the planner
   * request only update state; the route preview follows on planning, on place selection and on
   * basket changes.
   */
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.handleIntent(
    intent: TripArchitectIntent,
  ) {
    when (intent) {
      // A refresh reloads the session without the loading indicator.
      TripArchitectIntent.RefreshSession -> restoreActiveSession(showLoading = false)
      TripArchitectIntent.DismissSessionMessage -> updateState { copy(sessionMessage = null, sessionError = null) }
      TripArchitectIntent.StartPlanning -> startPlanning()
      TripArchitectIntent.OpenWorkspace -> updateState { ShowMiddleBottomSheetReducer()(this) }
      TripArchitectIntent.CloseWorkspace -> updateState { copy(isWorkspaceOpen = false, activeModalSheet = null) }
      // A manual refresh always includes OSM results.
      TripArchitectIntent.RefreshHomeSuggestions -> startHomeSuggestionsRefresh(includeOsm = true)
      is TripArchitectIntent.SelectMapSuggestion -> updateState { copy(selectedMapSuggestionId = intent.suggestionId) }
      is TripArchitectIntent.AddHomeSuggestionToPlan -> addHomeSuggestionToPlan(intent.suggestionId)
      is TripArchitectIntent.SelectRoutePreviewVariant -> updateState { selectRoutePreviewVariant(this, intent) }
      is TripArchitectIntent.AddRoutePreviewVariantToPlan -> addRoutePreviewVariantToPlan(intent.variantId)
      TripArchitectIntent.RerollRoutePreviewVariants -> rerollRoutePreviewVariants()
      is TripArchitectIntent.AddRouteCorridorPoiToPlan -> addRouteCorridorPoiToPlan(intent.suggestionId)
      is TripArchitectIntent.RemoveBasketItem -> removeBasketItem(intent.itemId)
      is TripArchitectIntent.ChangeBasketItemUsageMode -> changeBasketItemUsageMode(intent.itemId, intent.usageMode)
      // Started from this intent, generation does not open the plan tab afterwards.
      TripArchitectIntent.GenerateLocalCandidates -> generateLocalCandidates()
      TripArchitectIntent.ConfirmDraft -> confirmDraft()
      TripArchitectIntent.DeleteActiveDraft -> deleteActiveDraft()
      is TripArchitectIntent.OpenSavedDraft -> openSavedDraft(intent.sessionId)
      is TripArchitectIntent.NavigateSavedDraft -> navigateSavedDraft(intent.sessionId)
      is TripArchitectIntent.CompleteExecutionStage -> completeExecutionStage(intent.stageIndex)
      is TripArchitectIntent.MoveStopZoneToStage -> moveStopZoneToStage(intent.stopZoneId, intent.toStageIndex)
      is TripArchitectIntent.ApplyScheduleRepair -> applyScheduleRepair(intent.stopZoneId, intent.toStageIndex)
      is TripArchitectIntent.RerouteCandidateLeg -> startCandidateLegReroute(intent.legId)
      TripArchitectIntent.ContinueExecutionFromCurrentLocation -> continueExecutionFromCurrentLocation()
      TripArchitectIntent.StartExecution -> startExecution()
      TripArchitectIntent.StopExecution -> stopExecution()
      is TripArchitectIntent.OpenModalSheet -> updateState { openModalSheet(intent, this) }
      TripArchitectIntent.CloseModalSheet -> updateState { closeModalSheet(this) }
      is TripArchitectIntent.OpenMapPicker -> updateState {
        // Opening the picker sets both the active picker target and the pick target, and clears
        // any earlier draft point.
        copy(activeMapPickerTarget = intent.target, mapPickTarget = intent.target, mapPickerDraftPoint = null)
      }
      TripArchitectIntent.CloseMapPicker -> updateState { copy(activeMapPickerTarget = null, mapPickerDraftPoint = null) }
      is TripArchitectIntent.PreviewMapPoint -> updateState { copy(mapPickerDraftPoint = GeoPoint(intent.lat, intent.lon)) }
      is TripArchitectIntent.PickMapPoint -> updateState { withMapPoint(mapPickTarget, GeoPoint(intent.lat, intent.lon)) }
      TripArchitectIntent.ConfirmMapPoint -> updateState {
        // Without an open picker, confirming changes nothing.
        val target = activeMapPickerTarget ?: return@updateState this
        // Without a draft point, confirming just closes the picker.
        val point = mapPickerDraftPoint ?: return@updateState copy(activeMapPickerTarget = null)
        withMapPoint(target, point).copy(activeMapPickerTarget = null, mapPickerDraftPoint = null)
      }
      TripArchitectIntent.SearchCurrentZone -> searchCurrentZone()
      TripArchitectIntent.SearchDestinationPlace -> searchDestinationPlace()
      is TripArchitectIntent.SelectDestinationPlace -> selectDestinationPlace(intent.placeId)
      TripArchitectIntent.SaveActiveDraftAndStartNew -> saveActiveDraftAndStartNew()
      is TripArchitectIntent.UpdateVisibleMapBounds -> updateState {
        // The zone counts as changed whenever the visible bounds differ from those of the last
        // discovery search.
        copy(visibleMapBounds = intent.bounds, isDiscoveryZoneDirty = intent.bounds != lastDiscoveryMapBounds)
      }
      is TripArchitectIntent.SelectExploreMode -> updateState { selectExploreMode(this, intent) }
      is TripArchitectIntent.SelectCandidate -> selectCandidate(intent.candidateId)
      is TripArchitectIntent.SelectMapPickTarget -> updateState { copy(mapPickTarget = intent.target) }
      is TripArchitectIntent.ToggleMapLayer -> updateState { ToggleMapLayerReducer(intent)(this) }
      is TripArchitectIntent.SelectWorkspaceTab -> updateState { selectWorkspaceTab(intent, this) }
      is TripArchitectIntent.SelectBottomSheetState -> updateState { selectBottomSheetState(intent, this) }
      TripArchitectIntent.ToggleBottomSheetSize -> updateState { toggleBottomSheetSize(this) }
      is TripArchitectIntent.SelectMode -> updateState { TripArchitectSelectModeUpdate(intent)(this) }
      is TripArchitectIntent.UpdateStartLat -> updateState {
        // Typing a start coordinate turns off the current-location start; the input keeps only
        // numeric coordinate text.
        copy(useCurrentLocationAsStart = false, startLatInput = intent.value.numericCoordinateInput())
      }
      is TripArchitectIntent.UpdateStartLon -> updateState {
        copy(useCurrentLocationAsStart = false, startLonInput = intent.value.numericCoordinateInput())
      }
      is TripArchitectIntent.UpdateDestinationLat -> updateState {
        // Typing a destination coordinate drops the chosen place, so the typed value is the one
        // used.
        copy(destinationLatInput = intent.value.numericCoordinateInput(), selectedDestinationPlace = null)
      }
      is TripArchitectIntent.UpdateDestinationLon -> updateState {
        copy(destinationLonInput = intent.value.numericCoordinateInput(), selectedDestinationPlace = null)
      }
      is TripArchitectIntent.ToggleCurrentLocationStart -> updateState { copy(useCurrentLocationAsStart = intent.enabled) }
      is TripArchitectIntent.ToggleCurrentLocationWalkBase -> updateState { copy(useCurrentLocationAsWalkBase = intent.enabled) }
      is TripArchitectIntent.UpdateWalkBaseLat -> updateState {
        copy(useCurrentLocationAsWalkBase = false, walkBaseLatInput = intent.value.numericCoordinateInput())
      }
      is TripArchitectIntent.UpdateWalkBaseLon -> updateState { updateWalkBaseLon(intent, this) }
      is TripArchitectIntent.UpdateWalkRadiusMeters -> updateState { updateWalkRadiusMeters(intent, this) }
      is TripArchitectIntent.UpdateMaxWalkMinutes -> updateState { updateMaxWalkMinutes(intent, this) }
      is TripArchitectIntent.UpdateMaxWalkMinutesTotal -> updateState { updateMaxWalkMinutesTotal(intent, this) }
      is TripArchitectIntent.UpdateTimeBudgetMinutes -> updateState { updateTimeBudgetMinutes(intent, this) }
      is TripArchitectIntent.SelectCriteriaSection -> updateState { TripArchitectSelectCriteriaSectionUpdate(intent)(this) }
      is TripArchitectIntent.SelectRoutePreference -> updateState { selectRoutePreference(intent, this) }
      is TripArchitectIntent.SelectGravelPreference -> updateState { TripArchitectGravelPreferenceUpdate(intent)(this) }
      is TripArchitectIntent.SelectOffroadPreference -> updateState { TripArchitectOffroadPreferenceUpdate(intent)(this) }
      is TripArchitectIntent.UpdateDustTolerance -> updateState { updateDustTolerance(this, intent) }
      is TripArchitectIntent.SelectMaxExtraTravelMinutes -> updateState { SelectMaxExtraTravelMinutesReducer(intent)(this) }
      is TripArchitectIntent.SelectRouteCorridorWidth -> {
        // The new width is stored first, so the corridor refresh reads it from state.
        updateState { selectRouteCorridorWidth(this, intent) }
        startRouteCorridorPoisRefreshForConfirmedVariant()
      }
      is TripArchitectIntent.ToggleMaximumLegalOsmOffroad -> updateState { ToggleMaximumLegalOsmOffroadReducer(intent)(this) }
      is TripArchitectIntent.ToggleShortAdventureInserts -> updateState { ToggleShortAdventureInsertsReducer(intent)(this) }
      is TripArchitectIntent.UpdateScenicPriority -> updateState { updateScenicPriority(intent, this) }
      is TripArchitectIntent.SelectAdventureDetourTolerance -> updateState { TripArchitectAdventureDetourToleranceUpdate(intent)(this) }
      is TripArchitectIntent.SelectAdventureRoadPreference -> updateState { TripArchitectAdventureRoadPreferenceUpdate(intent)(this) }
      is TripArchitectIntent.SelectRouteVariantCount -> updateState { selectRouteVariantCount(intent, this) }
      is TripArchitectIntent.SelectDiscoveryScope -> updateState { TripArchitectDiscoveryScopeUpdate(intent)(this) }
      is TripArchitectIntent.ToggleContentCategory -> updateState { ToggleContentCategoryReducer(intent)(this) }
      is TripArchitectIntent.UpdateDirectionArea -> updateState { UpdateDirectionAreaReducer(intent)(this) }
      is TripArchitectIntent.UpdateDiscoveryRadius -> updateState { TripArchitectDiscoveryRadiusUpdate(intent)(this) }
      is TripArchitectIntent.SelectWalkPreset -> updateState { SelectWalkPresetReducer(intent)(this) }
      is TripArchitectIntent.ToggleMorningWalk -> updateState { toggleMorningWalk(this, intent) }
      is TripArchitectIntent.ToggleEveningWalk -> updateState { toggleEveningWalk(this, intent) }
      is TripArchitectIntent.GenerateWalkChain -> generateWalkChain(intent.zoneId)
      is TripArchitectIntent.SelectOvernightPolicy -> updateState { selectOvernightPolicy(this, intent) }
      is TripArchitectIntent.UpdateOvernightNightCount -> updateState { updateOvernightNightCount(this, intent) }
    }
  }

  // Clears what the failure kind names, keeping the error it carries as the restoring failure.
  private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resetCorruptedState(
    failureKind: TripArchitectStateRestorationFailureKind,
    preservedExecutionPersistenceFailure: Pair<String?, String>?,
  ) {
    withContext(Dispatchers.IO) {
      // Outbox corruption clears all persisted execution data. Session corruption leaves storage
      // alone.
      when (failureKind) {
        TripArchitectStateRestorationFailureKind.OUTBOX_STATE_CORRUPT -> executionPersistence.clearAll()
        TripArchitectStateRestorationFailureKind.ACTIVE_SESSION_STATE_CORRUPT -> Unit
      }
    }
    // The message depends only on whether a preserved failure pair came in. A running execution is
    // always removed from state.
    updateState {
      copy(
        isRestoringSession = false,
        executionSession = null,
        sessionError = if (preservedExecutionPersistenceFailure != null) {
          TripArchitectMessage.TripGuideStopFailed
        } else {
          TripArchitectMessage.RestoringSessionFailed
        },
      )
    }
  }
}
