/*
 * Plans trip candidates, keeps them in the builder cache, and wraps the server calls used to
 * reroute legs and run a route. Generation submits a server job first and polls it until it ends,
 * and uses the synchronous endpoint when the job cannot be submitted. Unless server planning is
 * required, a server path that yields nothing drops to the local planner. Every generated set,
 * partial or final, goes through saveGeneratedCandidates, which replaces the cached list for the
 * request fingerprint and selects its first candidate. Plan edits are pure copies made by the
 * extension functions and are then written back through replaceCandidatesForRequest. Server
 * failures become TripForFunApiException, and a missing data source reports MissingBaseUrl.
 */
package com.example.tripforfun

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Yields null when fewer than two renderable points remain; otherwise it copies the variant's
 * fields and swaps in the filtered points.
 */
internal fun RouteCalculationVariantDto.toTripArchitectRoutePreviewVariantOrNull(): TripArchitectRoutePreviewVariant? =
    renderableRoutePoints()
        .takeIf { points -> points.size >= 2 }
        ?.let { points ->
            TripArchitectRoutePreviewVariant(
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
        }

/** Replaces the leg with the same id and recomputes leg, stage and plan totals,
 *  including the duration over the baseline. */
internal fun CandidatePlan.withReroutedLeg(reroutedLeg: DriveLeg): CandidatePlan {
    // Legs are matched by legId, so a rerouted leg whose id matches no leg leaves the list as it
    // was, while all totals are still recomputed.
    val newLegs = legs.map { leg -> if (leg.legId == reroutedLeg.legId) reroutedLeg else leg }
    // Legs with no distance are skipped, and a sum of 0.0 becomes null, including when every leg
    // lacks a distance. Example: 1000.0, null and 2500.0 give 3500.0.
    val newDistance = newLegs.mapNotNull { it.estimatedDistanceMeters }
        .sum().takeIf { it > 0.0 }
    // Driving minutes follow the same rule: 30 and 45 give 75, and all null or all zero give null.
    val newDriving = newLegs.mapNotNull { it.estimatedDurationMinutes }
        .sum().takeIf { it > 0 }
    // Each stage is summed again from the new legs whose ids it lists, with the same zero-to-null
    // rule, so stage totals follow the rerouted leg.
    val newStages = stages.map { stage ->
        val stageLegs = newLegs.filter { it.legId in stage.legIds }
        stage.copy(
            estimatedDistanceMeters = stageLegs.mapNotNull { it.estimatedDistanceMeters }
                .sum().takeIf { it > 0.0 },
            estimatedDurationMinutes = stageLegs.mapNotNull { it.estimatedDurationMinutes }
                .sum().takeIf { it > 0 },
        )
    }
    // Visit minutes (0 when missing) are added to driving, but the total stays null when driving
    // is null. Example: 75 driving and 60 visit give 135.
    val newTotal = newDriving?.let { it + (estimatedVisitMinutes ?: 0) }
    // These are minutes over the baseline, clamped at 0, and null when either the baseline or
    // driving is missing. Example: a baseline of 60 with 75 driving gives 15; a baseline of 90
    // gives 0.
    val newOver = baselineDurationMinutes?.let { baseline ->
        newDriving?.minus(baseline)?.coerceAtLeast(0)
    }
    return copy(
        legs = newLegs,
        stages = newStages,
        estimatedDistanceMeters = newDistance,
        estimatedDurationMinutes = newDriving,
        estimatedTotalMinutes = newTotal,
        extraTravelMinutes = newOver,
    )
}

/** Moves a stop zone to the stage of the given day. Returns the plan unchanged for
 *  unknown zones/days or when the zone already belongs to that stage. */
internal fun CandidatePlan.withStopZoneMovedToStage(
    stopZoneId: String,
    toStageIndex: Int,
): CandidatePlan {
    // The plan is returned as is when it has no stages or when the zone id is not among its stop
    // zones.
    if (stages.isEmpty() || stopZones.none { it.zoneId == stopZoneId }) return this
    // toStageIndex is matched against dayIndex, not against a position in the stages list.
    val target = stages.firstOrNull { it.dayIndex == toStageIndex } ?: return this
    // Only the first stage that lists the zone counts as its current stage; a zone listed in no
    // stage leaves the plan unchanged.
    val current = stages.firstOrNull { stopZoneId in it.stopZoneIds } ?: return this
    if (current.stageId == target.stageId) return this
    return copy(
        stages = stages.map { stage ->
            when (stage.stageId) {
                // Example: with day 0 [a, b] and day 1 [c], moving b to 1 gives day 0 [a] and day
                // 1 [c, b]; distinct keeps the target from listing the zone twice.
                current.stageId -> stage.copy(stopZoneIds = stage.stopZoneIds.filter { it != stopZoneId })
                target.stageId -> stage.copy(
                    stopZoneIds = (stage.stopZoneIds + stopZoneId).distinct(),
                )
                else -> stage
            }
        },
    )
}

/**
 * Converts each candidate DTO and keeps the response's fingerprint and source, so later saves are
 * keyed by the fingerprint the server returned.
 */
internal fun PlanDraftResponseDto.toGeneratedCandidates(): GeneratedTripArchitectCandidates =
    GeneratedTripArchitectCandidates(
        requestFingerprint = requestFingerprint,
        candidates = candidates.map { candidate -> candidate.toCandidatePlan() },
        source = source,
    )

/** Drops points with out-of-range coordinates and consecutive duplicates. */
internal fun List<GeoPoint>.validRouteWaypoints(): List<GeoPoint> =
    this
        .filter { point ->
            point.lat in -90.0..90.0 &&
                point.lon in -180.0..180.0
        }
        .fold(emptyList()) { result, point ->
            if (result.lastOrNull() == point) result else result + point
        }

private const val MAX_PLAN_DRAFT_JOB_POLLS = 120
private const val SERVER_ROUTE_COSTING_AUTO = "auto"
private const val SERVER_ROUTE_COSTING_PEDESTRIAN = "pedestrian"

/**
 * All state lives in the injected repositories and data sources. The nullable data sources are
 * checked on each call, so a missing one fails only the operations that need it. By default the
 * planner is LocalTripArchitectCandidatePlanner and each client request id is a fresh random UUID.
 */
internal class TripArchitectPlanningRepository(
    private val candidateRepository: BuilderCandidateCacheRepository,
    private val sessionRepository: BuilderSessionRepository,
    private val candidatePlanner: TripArchitectCandidatePlanner = LocalTripArchitectCandidatePlanner,
    private val remoteDataSource: PlanDraftRemoteDataSource? = null,
    private val routeDataSource: RouteCalculationRemoteDataSource? = null,
    private val executionDataSource: RouteExecutionRemoteDataSource? = null,
    private val requireServerPlanning: Boolean = false,
    private val contentLocaleProvider: () -> String = { "en" },
    private val clientRequestIdProvider: () -> String = { UUID.randomUUID().toString() },
) {
    // Builds both repositories from the application context and the server data sources from their
    // factory functions. The locale lambda reads the app's content language on every call, so a
    // language change applies to later requests.
    constructor(context: Context) : this(
        candidateRepository = BuilderCandidateCacheRepository(context.applicationContext),
        sessionRepository = BuilderSessionRepository(context.applicationContext),
        remoteDataSource = createTripForFunServerPlanDraftDataSource(),
        routeDataSource = createTripForFunServerRouteCalculationDataSource(),
        executionDataSource = createTripForFunServerRouteExecutionDataSource(),
        requireServerPlanning = BuildConfig.TRIPFORFUN_REQUIRE_SERVER,
        contentLocaleProvider = {
            currentAppServerContentLanguageTag(context.applicationContext)
        },
    )

    // Only reads what the cache holds for this session and fingerprint; no generation or network
    // call happens here.
    suspend fun getCachedCandidatesForRequest(
        sessionId: String,
        requestFingerprint: String,
    ): List<CandidatePlan> {
        return candidateRepository.getCandidatesForRequest(
            sessionId = sessionId,
            requestFingerprint = requestFingerprint,
        )
    }

    // Each partial result is saved and selected before onPartialResult sees it, so the callback
    // always receives persisted candidates; the final set is saved once more, replacing the
    // partials.
    suspend fun generateCandidatesForRequest(
        sessionId: String,
        request: PlannerRequest,
        basketItems: List<TripBasketItem>,
        onPartialResult: suspend (TripArchitectPlanningResult) -> Unit = {},
    ): TripArchitectPlanningResult {
        // In required mode any server failure propagates as an exception and the local planner is
        // never used.
        val generated = if (requireServerPlanning) {
            generateRemoteCandidates(
                sessionId = sessionId,
                request = request,
                basketItems = basketItems,
                onPartialGenerated = { partial ->
                    onPartialResult(saveGeneratedCandidates(sessionId, partial))
                },
            )
        } else {
            // Otherwise the server path returns null when there is no data source, polling fails
            // or the sync call fails, and the local planner runs instead.
            generateRemoteCandidatesIfAvailable(
                sessionId = sessionId,
                request = request,
                basketItems = basketItems,
                onPartialGenerated = { partial ->
                    onPartialResult(saveGeneratedCandidates(sessionId, partial))
                },
            ) ?: generateLocalCandidates(request, basketItems)
        }
        return saveGeneratedCandidates(sessionId, generated)
    }

    suspend fun rerouteCandidateLeg(
        sessionId: String,
        requestFingerprint: String,
        candidates: List<CandidatePlan>,
        candidateId: String,
        legId: String,
        request: PlannerRequest,
    ): List<CandidatePlan> {
        // Both lookups run before the data source check and the network call, so an unknown id
        // fails with a non-retryable problem even with no server configured.
        val candidate = candidates.firstOrNull { it.candidateId == candidateId }
            ?: throw tripForFunProblemException(
                code = "TRIP_ARCHITECT_CANDIDATE_NOT_FOUND",
                source = "trip_architect_route_preview",
                title = "Route candidate was not found.",
                detail = "The selected route candidate could not be found before rerouting a leg.",
                retryable = false,
                details = mapOf(
                    "sessionId" to sessionId,
                    "candidateId" to candidateId,
                ),
            )
        val leg = candidate.legs.firstOrNull { it.legId == legId }
            ?: throw tripForFunProblemException(
                code = "TRIP_ARCHITECT_LEG_NOT_FOUND",
                source = "trip_architect_route_preview",
                title = "Route leg was not found.",
                detail = "The selected route leg could not be found before rerouting.",
                retryable = false,
                details = mapOf(
                    "sessionId" to sessionId,
                    "candidateId" to candidateId,
                    "legId" to legId,
                ),
            )
        // Without a route data source the call fails in the same way as when no base URL is
        // configured.
        val routeSource = routeDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        // Combines the leg's id and endpoints with the request's routing preferences; the locale
        // is read from the provider at call time.
        val rerouteRequest = LegRerouteRequestDto(
            legId = leg.legId,
            from = leg.from,
            to = leg.to,
            locale = contentLocaleProvider(),
            routePreference = request.routePreference,
            vehicleProfile = request.vehicleProfile,
            adventureRoadPreference = request.adventureRoadPreference,
            adventureDetourTolerance = request.adventureDetourTolerance,
            maxExtraTravelMinutes = request.maxExtraTravelMinutes,
            includeShortAdventureInserts = request.includeShortAdventureInserts,
            scenicPriority = request.scenicPriority,
            forestRoadPriority = request.forestRoadPriority,
            dustTolerance = request.dustTolerance,
            poiCategoryFilters = request.poiCategoryFilters,
            travelParty = request.travelParty,
            experienceTags = request.experienceTags,
            walkingZonePreference = request.walkingZonePreference,
        )
        // A Failure result is rethrown as an exception, and in that case nothing is saved.
        val reroutedLeg = when (val result = routeSource.rerouteLeg(
            request = rerouteRequest,
            clientRequestId = clientRequestIdProvider(),
        )) {
            is TripForFunApiResult.Success -> result.data.leg.toDriveLeg()
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
        // Only the matching candidate is rebuilt, with its totals recomputed by withReroutedLeg;
        // the other candidates pass through as given.
        val updatedCandidates = candidates.map { current ->
            if (current.candidateId == candidateId) {
                current.withReroutedLeg(reroutedLeg)
            } else {
                current
            }
        }
        // The list passed in is what gets written for this fingerprint, and the list the cache
        // returns is what the caller receives.
        return candidateRepository.replaceCandidatesForRequest(
            sessionId = sessionId,
            requestFingerprint = requestFingerprint,
            candidates = updatedCandidates,
        )
    }

    // The edit is done locally with no server call, and the list is written back even when the
    // move left the plan unchanged.
    suspend fun moveStopZoneToStage(
        sessionId: String,
        requestFingerprint: String,
        candidates: List<CandidatePlan>,
        candidateId: String,
        stopZoneId: String,
        toStageIndex: Int,
    ): List<CandidatePlan> {
        val updatedCandidates = candidates.map { current ->
            if (current.candidateId == candidateId) {
                current.withStopZoneMovedToStage(stopZoneId, toStageIndex)
            } else {
                current
            }
        }
        return candidateRepository.replaceCandidatesForRequest(
            sessionId = sessionId,
            requestFingerprint = requestFingerprint,
            candidates = updatedCandidates,
        )
    }

    // Sends the candidate in its plan draft DTO form with the current location as the start point,
    // and returns the server's execution session.
    suspend fun startExecution(
        sessionId: String,
        candidate: CandidatePlan,
        currentLocation: GeoPoint,
    ): RouteExecutionSessionDto {
        val source = executionDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        return when (
            val result = source.start(
                StartRouteExecutionRequestDto(
                    sessionId = sessionId,
                    candidate = candidate.toPlanDraftCandidateDto(),
                    currentStartLocation = currentLocation,
                )
            )
        ) {
            is TripForFunApiResult.Success -> result.data
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }

    // Passes stageIndex and status through as given; their values are not checked here.
    suspend fun updateExecutionStage(
        executionId: String,
        stageIndex: Int,
        status: String,
    ): RouteExecutionSessionDto {
        val source = executionDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        return when (
            val result = source.updateStage(
                UpdateStageProgressRequestDto(
                    executionId = executionId,
                    stageIndex = stageIndex,
                    status = status,
                )
            )
        ) {
            is TripForFunApiResult.Success -> result.data
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }

    suspend fun continueExecutionFromCurrentLocation(
        executionId: String,
        currentLocation: GeoPoint,
        request: PlannerRequest,
        leg: DriveLeg? = null,
    ): RouteExecutionSessionDto {
        val source = executionDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        // Without a leg both endpoints of the nested reroute are currentLocation; with one, it
        // names that leg. The request's preferences are what it carries.
        return when (
            val result = source.continueFromCurrentLocation(
                ContinueFromCurrentLocationRequestDto(
                    executionId = executionId,
                    currentLocation = currentLocation,
                    routing = LegRerouteRequestDto(
                        legId = leg?.legId.orEmpty(),
                        from = leg?.from ?: currentLocation,
                        to = leg?.to ?: currentLocation,
                        locale = contentLocaleProvider(),
                        routePreference = request.routePreference,
                        vehicleProfile = request.vehicleProfile,
                        adventureRoadPreference = request.adventureRoadPreference,
                        adventureDetourTolerance = request.adventureDetourTolerance,
                        maxExtraTravelMinutes = request.maxExtraTravelMinutes,
                        includeShortAdventureInserts = request.includeShortAdventureInserts,
                        scenicPriority = request.scenicPriority,
                        forestRoadPriority = request.forestRoadPriority,
                        dustTolerance = request.dustTolerance,
                        poiCategoryFilters = request.poiCategoryFilters,
                        travelParty = request.travelParty,
                        experienceTags = request.experienceTags,
                        walkingZonePreference = request.walkingZonePreference,
                    ),
                )
            )
        ) {
            is TripForFunApiResult.Success -> result.data
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }

    // Unlike moveStopZoneToStage, nothing is written to the candidate cache here; the returned
    // session is the only result.
    suspend fun applyScheduleRepair(
        executionId: String,
        stopZoneId: String,
        toStageIndex: Int,
    ): RouteExecutionSessionDto {
        val source = executionDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        return when (
            val result = source.applyScheduleRepair(
                ApplyScheduleRepairRequestDto(
                    executionId = executionId,
                    stopZoneId = stopZoneId,
                    toStageIndex = toStageIndex,
                )
            )
        ) {
            is TripForFunApiResult.Success -> result.data
            is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
        }
    }

    // This is the strict server path. It throws when there is no data source, or when both the job
    // submission and the synchronous fallback fail.
    private suspend fun generateRemoteCandidates(
        sessionId: String,
        request: PlannerRequest,
        basketItems: List<TripBasketItem>,
        onPartialGenerated: suspend (GeneratedTripArchitectCandidates) -> Unit,
    ): GeneratedTripArchitectCandidates {
        val source = remoteDataSource ?: throw TripForFunApiException(TripForFunApiClientError.MissingBaseUrl)
        val planDraftRequest = buildPlanDraftRequestDto(
            clientRequestId = clientRequestIdProvider(),
            sessionId = sessionId,
            request = request,
            basketItems = basketItems,
        )
        // A submitted job is polled until it ends, and polling errors propagate unchanged.
        return when (val jobResult = source.submitPlanDraftJob(planDraftRequest)) {
            is TripForFunApiResult.Success -> pollPlanDraftJob(
                source = source,
                initialJob = jobResult.data,
                onPartialGenerated = onPartialGenerated,
            )
            is TripForFunApiResult.Failure -> {
                // Jei asinchroninis endpointas neprieinamas, naudojame sync fallback.
                when (val syncResult = source.createPlanDraft(planDraftRequest)) {
                    is TripForFunApiResult.Success -> GeneratedTripArchitectCandidates(
                        requestFingerprint = syncResult.data.requestFingerprint,
                        candidates = syncResult.data.candidates.map { it.toCandidatePlan() },
                        source = syncResult.data.source,
                    )
                    is TripForFunApiResult.Failure -> throw TripForFunApiException(syncResult.error)
                }
            }
        }
    }

    // This lenient variant returns null instead of throwing, so the caller can fall back to the
    // local planner.
    private suspend fun generateRemoteCandidatesIfAvailable(
        sessionId: String,
        request: PlannerRequest,
        basketItems: List<TripBasketItem>,
        onPartialGenerated: suspend (GeneratedTripArchitectCandidates) -> Unit,
    ): GeneratedTripArchitectCandidates? {
        val source = remoteDataSource ?: return null
        val planDraftRequest = buildPlanDraftRequestDto(
            clientRequestId = clientRequestIdProvider(),
            sessionId = sessionId,
            request = request,
            basketItems = basketItems,
        )
        // Unlike the strict path, a polling failure does not fall back to the synchronous
        // endpoint.
        return when (val jobResult = source.submitPlanDraftJob(planDraftRequest)) {
            is TripForFunApiResult.Success -> runCatching {
                pollPlanDraftJob(
                    source = source,
                    initialJob = jobResult.data,
                    onPartialGenerated = onPartialGenerated,
                )
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                // Any other throwable from polling or from the partial callback, timeouts
                // included, becomes null; cancellation is rethrown so the coroutine still stops.
                null
            }
            is TripForFunApiResult.Failure -> when (val syncResult = source.createPlanDraft(planDraftRequest)) {
                is TripForFunApiResult.Success -> GeneratedTripArchitectCandidates(
                    requestFingerprint = syncResult.data.requestFingerprint,
                    candidates = syncResult.data.candidates.map { it.toCandidatePlan() },
                    source = syncResult.data.source,
                )
                is TripForFunApiResult.Failure -> null
            }
        }
    }

    // Wraps the local planner's output and always tags it as LOCAL_FALLBACK.
    private suspend fun generateLocalCandidates(
        request: PlannerRequest,
        basketItems: List<TripBasketItem>,
    ): GeneratedTripArchitectCandidates {
        val generated = candidatePlanner.generate(request, basketItems)
        return GeneratedTripArchitectCandidates(
            requestFingerprint = generated.requestFingerprint,
            candidates = generated.candidates,
            source = PlanDraftResultSource.LOCAL_FALLBACK,
        )
    }

    // Each round inspects the current job, then waits and fetches the next status; the job
    // returned by submission is inspected before any delay.
    private suspend fun pollPlanDraftJob(
        source: PlanDraftRemoteDataSource,
        initialJob: PlanDraftJobStatusDto,
        onPartialGenerated: suspend (GeneratedTripArchitectCandidates) -> Unit,
    ): GeneratedTripArchitectCandidates {
        var currentJob = initialJob
        // This is null until the first emission, so the first qualifying partial always passes the
        // key check.
        var lastEmittedPartialKey: String? = null
        // Polling runs for at most 120 rounds. With delays clamped to 500–3000 ms, that is between
        // 60 and 360 seconds of waiting before the timeout error, plus request time.
        repeat(120) {
            currentJob.result?.let { result ->
                val generated = result.toGeneratedCandidates()
                // Tas pats dalinis rezultatas perduodamas tik viena karta.
                val partialKey = "${currentJob.jobId}:${currentJob.phase}:${generated.candidates.size}:${result.partial}"
                // Results are emitted while the job is running or when the result is marked
                // partial, and never for an empty set; a SUCCEEDED result that is not marked
                // partial is only returned.
                if ((currentJob.status == PlanDraftJobStateDto.RUNNING || result.partial) &&
                    generated.candidates.isNotEmpty() &&
                    partialKey != lastEmittedPartialKey
                ) {
                    onPartialGenerated(generated)
                    lastEmittedPartialKey = partialKey
                }
                // A SUCCEEDED job with a result returns here after any emission above, so one set
                // may be both emitted and returned.
                if (currentJob.status == PlanDraftJobStateDto.SUCCEEDED) {
                    return generated
                }
            }
            // A FAILED job, or a SUCCEEDED one that carries no result, is always reported as
            // retryable. Default code and message are used when the server sends no error payload.
            if (currentJob.status == PlanDraftJobStateDto.FAILED || currentJob.status == PlanDraftJobStateDto.SUCCEEDED) {
                val errorPayload = currentJob.error
                throw TripForFunApiException(
                    TripForFunApiClientError.RemoteError(
                        code = errorPayload?.code ?: "plan_draft_job_failed",
                        message = errorPayload?.message ?: "TripForFun planavimo darbas nepavyko.",
                        retryable = true,
                    )
                )
            }
            // The server's hint is clamped, so 0 becomes 500 and 10000 becomes 3000.
            val delayMs = currentJob.pollAfterMillis.coerceIn(500, 3000)
            delay(delayMs.toLong())
            // Each poll gets a fresh client request id, and a failed fetch ends polling with an
            // exception.
            currentJob = when (val result = source.getPlanDraftJob(currentJob.jobId, clientRequestIdProvider())) {
                is TripForFunApiResult.Success -> result.data
                is TripForFunApiResult.Failure -> throw TripForFunApiException(result.error)
            }
        }
        // This is reached only after 120 rounds in which the job never ended as SUCCEEDED or
        // FAILED.
        throw TripForFunApiException(TripForFunApiClientError.RequestTimeout)
    }

    // savePartialCandidates also calls this, so partial and final sets are persisted and selected
    // the same way.
    internal suspend fun saveGeneratedCandidates(
        sessionId: String,
        generated: GeneratedTripArchitectCandidates,
    ): TripArchitectPlanningResult {
        // The list the cache returns, not the generated one, is used for the selection and the
        // result.
        val persistedCandidates = candidateRepository.replaceCandidatesForRequest(
            sessionId = sessionId,
            requestFingerprint = generated.requestFingerprint,
            candidates = generated.candidates,
        )
        // Pirmas issaugotas kandidatas tampa pasirinktu.
        val selectedCandidateId = persistedCandidates.firstOrNull()?.candidateId
        // An empty set passes null as the selection.
        sessionRepository.selectCandidate(sessionId, selectedCandidateId)
        // The fingerprint and source come from the generated set, while the candidates come from
        // the cache.
        return TripArchitectPlanningResult(
            requestFingerprint = generated.requestFingerprint,
            candidates = persistedCandidates,
            selectedCandidateId = selectedCandidateId,
            source = generated.source,
        )
    }
}
