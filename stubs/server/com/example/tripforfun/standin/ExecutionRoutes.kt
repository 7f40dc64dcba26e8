// Stand-in for the app backend's route-execution endpoints (start, stage progress, schedule repair, continue from the
// current location) and the single-leg reroute, run on this machine for tests and the start command. Each session's
// running execution is kept in memory: its plan, its finished stages and its active stage. Rerouted legs are drawn and
// measured like the planning stand-in's legs (PlanningRoutes.kt).
package com.example.tripforfun.standin

import com.example.tripforfun.ApplyScheduleRepairRequestDto
import com.example.tripforfun.ContinueFromCurrentLocationRequestDto
import com.example.tripforfun.GeoPoint
import com.example.tripforfun.LegRerouteRequestDto
import com.example.tripforfun.LegRerouteResponseDto
import com.example.tripforfun.PlanDraftCandidateDto
import com.example.tripforfun.PlanDraftDriveLegDto
import com.example.tripforfun.RouteExecutionSessionDto
import com.example.tripforfun.StartRouteExecutionRequestDto
import com.example.tripforfun.UpdateStageProgressRequestDto
import com.example.tripforfun.exactRoutePoints
import com.example.tripforfun.toRouteGeometryBundleDto
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/** One session's running execution: the plan as it now stands and the days already finished. */
private class StandInExecution(val executionId: String, val sessionId: String, var candidate: PlanDraftCandidateDto) {
    val finishedStages = mutableSetOf<Int>()
    var activeStageIndex = candidate.stages.minOfOrNull { it.dayIndex } ?: 0

    fun toDto() = RouteExecutionSessionDto(executionId, sessionId, candidate.candidateId, candidate, activeStageIndex, System.currentTimeMillis())
}

/** A leg from [from] to [to] (through the shaping points), measured at the costing's speed. */
private fun routedLeg(legId: String, from: GeoPoint, to: GeoPoint, shaping: List<GeoPoint>, offset: Double, costing: String): PlanDraftDriveLegDto {
    val points = (listOf(from) + shaping + to).zipWithNext { a, b -> curvedLeg(a, b, offset) }
        .flatMapIndexed { index, part -> if (index == 0) part else part.drop(1) }
    val meters = pathLength(points)
    return PlanDraftDriveLegDto(
        legId = legId,
        from = from,
        to = to,
        geometry = points.toRouteGeometryBundleDto(),
        estimatedDistanceMeters = meters,
        estimatedDurationMinutes = (meters / speedMetersPerSecond(costing) / 60).roundToInt().coerceAtLeast(1),
    )
}

/** The plan with [leg] in place of the leg of the same id, its day's and the plan's totals summed again. */
private fun PlanDraftCandidateDto.withLeg(leg: PlanDraftDriveLegDto): PlanDraftCandidateDto {
    val newLegs = legs.map { if (it.legId == leg.legId) leg else it }
    val minutes = newLegs.sumOf { it.estimatedDurationMinutes ?: 0 }
    return copy(
        legs = newLegs,
        stages = stages.map { stage ->
            val dayLegs = newLegs.filter { it.legId in stage.legIds }
            if (dayLegs.isEmpty()) stage else stage.copy(
                start = dayLegs.first().from,
                estimatedDistanceMeters = dayLegs.sumOf { it.estimatedDistanceMeters ?: 0.0 },
                estimatedDurationMinutes = dayLegs.sumOf { it.estimatedDurationMinutes ?: 0 },
            )
        },
        estimatedDistanceMeters = newLegs.sumOf { it.estimatedDistanceMeters ?: 0.0 },
        estimatedDurationMinutes = minutes,
        estimatedTotalMinutes = minutes + (estimatedVisitMinutes ?: 0),
        extraTravelMinutes = baselineDurationMinutes?.let { (minutes - it).coerceAtLeast(0) },
    )
}

private fun PlanDraftDriveLegDto.points(): List<GeoPoint> = geometry?.exactRoutePoints().orEmpty().ifEmpty { listOf(from, to) }

internal fun StandInRoutes.executionRoutes() {
    val executions = ConcurrentHashMap<String, StandInExecution>()

    fun execution(executionId: String): StandInExecution =
        executions.values.firstOrNull { it.executionId == executionId }
            ?: throw StandInFailure(404, "NOT_FOUND", "No route execution $executionId", mapOf("executionId" to "unknown"))

    // Starting again for a session replaces its earlier execution.
    route("POST", "/v1/builder/start-execution") { call ->
        val request = call.readJson<StartRouteExecutionRequestDto>()
        if (request.candidate.legs.isEmpty()) {
            throw StandInFailure(422, "VALIDATION_ERROR", "The plan has no legs to follow.", mapOf("candidate.legs" to "empty"))
        }
        val started = StandInExecution("execution-${UUID.randomUUID()}", request.sessionId, request.candidate)
        executions[request.sessionId] = started
        call.respondEnvelope(synchronized(started) { started.toDto() })
    }

    // A finished (COMPLETED or SKIPPED) day makes the earliest unfinished day active, past the last day once all are
    // done; any other status makes the given day the active one. Skipped stop zones leave the plan.
    route("POST", "/v1/builder/update-stage-progress") { call ->
        val request = call.readJson<UpdateStageProgressRequestDto>()
        val running = execution(request.executionId)
        val updated = synchronized(running) {
            val stages = running.candidate.stages.sortedBy { it.dayIndex }
            if (stages.none { it.dayIndex == request.stageIndex }) {
                throw StandInFailure(422, "VALIDATION_ERROR", "No day ${request.stageIndex} in this plan.", mapOf("stageIndex" to "unknown"))
            }
            val skipped = request.skippedStopZoneIds.toSet()
            running.candidate = running.candidate.copy(
                stopZones = running.candidate.stopZones.filterNot { it.zoneId in skipped },
                stages = running.candidate.stages.map { stage -> stage.copy(stopZoneIds = stage.stopZoneIds - skipped) },
            )
            if (request.status.uppercase() in setOf("COMPLETED", "SKIPPED")) {
                running.finishedStages += request.stageIndex
                running.activeStageIndex = stages.firstOrNull { it.dayIndex !in running.finishedStages }?.dayIndex
                    ?: (stages.last().dayIndex + 1)
            } else {
                running.activeStageIndex = request.stageIndex
            }
            running.toDto()
        }
        call.respondEnvelope(updated)
    }

    // Moves a stop zone to another day that is not finished yet.
    route("POST", "/v1/builder/apply-schedule-repair") { call ->
        val request = call.readJson<ApplyScheduleRepairRequestDto>()
        val running = execution(request.executionId)
        val updated = synchronized(running) {
            val plan = running.candidate
            if (plan.stopZones.none { it.zoneId == request.stopZoneId }) {
                throw StandInFailure(422, "VALIDATION_ERROR", "No stop zone ${request.stopZoneId} in this plan.", mapOf("stopZoneId" to "unknown"))
            }
            if (plan.stages.none { it.dayIndex == request.toStageIndex }) {
                throw StandInFailure(422, "VALIDATION_ERROR", "No day ${request.toStageIndex} in this plan.", mapOf("toStageIndex" to "unknown"))
            }
            if (request.toStageIndex in running.finishedStages) {
                throw StandInFailure(409, "CONFLICT", "Day ${request.toStageIndex} is already finished.", mapOf("toStageIndex" to "finished"))
            }
            running.candidate = plan.copy(
                stages = plan.stages.map { stage ->
                    val others = stage.stopZoneIds - request.stopZoneId
                    stage.copy(stopZoneIds = if (stage.dayIndex == request.toStageIndex) others + request.stopZoneId else others)
                },
            )
            running.toDto()
        }
        call.respondEnvelope(updated)
    }

    // The active day's leg nearest to the current location is routed again from there to its end. A routing that
    // names a leg of the plan reroutes that leg instead, bent sideways as the single-leg reroute below does.
    route("POST", "/v1/builder/continue-from-current-location") { call ->
        val request = call.readJson<ContinueFromCurrentLocationRequestDto>()
        val running = execution(request.executionId)
        val updated = synchronized(running) {
            val plan = running.candidate
            plan.legs.firstOrNull { it.legId == request.routing.legId }?.let { leg ->
                val offset = variantOffsets(2, call.requestId).last()
                running.candidate = plan.withLeg(routedLeg(leg.legId, request.routing.from, request.routing.to, emptyList(), offset, request.routing.costing))
                return@synchronized running.toDto()
            }
            val dayLegIds = plan.stages.firstOrNull { it.dayIndex == running.activeStageIndex }?.legIds
                ?: throw StandInFailure(409, "CONFLICT", "Every day of this plan is finished.", mapOf("activeStageIndex" to "finished"))
            val leg = plan.legs.filter { it.legId in dayLegIds }
                .minByOrNull { leg -> leg.points().minOf { distance(it, request.currentLocation) } }
                ?: throw StandInFailure(422, "VALIDATION_ERROR", "The active day has no legs.", mapOf("stages" to "no_legs"))
            running.candidate = plan.withLeg(routedLeg(leg.legId, request.currentLocation, leg.to, emptyList(), 0.0, request.routing.costing))
            running.toDto()
        }
        call.respondEnvelope(updated)
    }

    // Another way along one leg: bent sideways by an amount drawn from the request id, like a reroll of the variants.
    route("POST", "/v1/routing/legs/reroute") { call ->
        val request = call.readJson<LegRerouteRequestDto>()
        if (request.legId.isBlank()) throw StandInFailure(422, "VALIDATION_ERROR", "A reroute needs the leg's id.", mapOf("legId" to "blank"))
        val offset = variantOffsets(2, call.requestId).last()
        val leg = routedLeg(request.legId, request.from, request.to, request.shapingPoints, offset, request.costing)
        call.respondEnvelope(LegRerouteResponseDto(leg = leg, source = "stand-in"))
    }
}
