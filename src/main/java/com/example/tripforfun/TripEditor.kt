/*
 * Edits recorded trips as pure functions that take a TripInfo and return a changed copy. The edits
 * are trimming the ends, cutting out an inner stretch and closing its time gap, moving a point,
 * reordering POIs, choosing a display mode and publish status, and recomputing statistics.
 * Trimming and cutting keep POIs in step with the track by comparing POI timestamps with the kept
 * time window. GPS cleanup runs three filters in order (single spikes, teleport clusters,
 * oscillating runs) and repeats for up to eight passes until a pass removes nothing.
 * shouldDropLiveTrackPoint screens arriving fixes with its own per-TripType thresholds.
 */
package com.example.tripforfun

import kotlin.math.abs

/**
 * Pure-logic utility for trip editing operations.
 * All functions are stateless — safe to call from any coroutine.
 */
object TripEditor {

    // -------------------------------------------------------------------------
    // Auto-trim
    // -------------------------------------------------------------------------

    /**
     * If the trailing run of segments covered at [AUTO_TRIM_MIN_SPEED_KMH] or faster
     * is at least [AUTO_TRIM_MIN_DISTANCE_M] metres long and no POI has been placed in
     * that tail window, returns a [AutoTrimSuggestion]. Otherwise returns null.
     */
    fun suggestAutoTrim(trip: TripInfo): AutoTrimSuggestion? {
        val pts = trip.trackPoints
        // Tracks with fewer than ten points never get a suggestion.
        if (pts.size < 10) return null

        // Walk backwards and accumulate distance of the "return" tail.
        // The return leg starts at the last point where speed drops below
        // AUTO_TRIM_MIN_SPEED_KMH.
        var tailDistM = 0.0
        // trimIdx ends as the first point of the fast tail. If every segment back to the start is
        // fast, the loop leaves it at 0 and the whole track counts as tail.
        var trimIdx = pts.lastIndex

        for (i in pts.lastIndex downTo 1) {
            val segDist = MapProcessing.haversineDistance(
                pts[i].lat, pts[i].lon, pts[i - 1].lat, pts[i - 1].lon
            )
            tailDistM += segDist
            // Segments with zero or negative time get speed 0, so they end the tail like any slow
            // segment.
            val dtH = (pts[i].timestamp - pts[i - 1].timestamp) / 3_600_000.0
            val segSpeedKmh = if (dtH > 0) (segDist / 1000.0) / dtH else 0.0
            if (segSpeedKmh < AUTO_TRIM_MIN_SPEED_KMH) {
                // Speed dropped — this is where the tail starts
                trimIdx = i
                // The slow segment's length was already added, so the tail length is recomputed
                // from trimIdx onward. Example: lastIndex 20, segments 19→20, 18→19 and 17→18 are
                // at 80 km/h or faster and 16→17 is slow. That gives trimIdx 17 and the length of
                // points 17..20.
                tailDistM = accumulateDistance(pts, trimIdx, pts.lastIndex)
                break
            }
            // Still on the return road, remember new start for potential trim
            trimIdx = i - 1
        }

        // A tail under 20 km gives no suggestion. This includes the zero-length tail when the
        // final segment is already slow, where trimIdx stays at lastIndex.
        if (tailDistM < AUTO_TRIM_MIN_DISTANCE_M) return null

        // Check if any POI lies in the tail
        val tailStartTs = pts[trimIdx].timestamp
        val tailEndTs = pts.last().timestamp
        // The window is inclusive at both ends, so a POI stamped exactly at the tail's first point
        // also blocks the suggestion.
        val poisInTail = trip.pois.count { it.timestamp in tailStartTs..tailEndTs }
        if (poisInTail > 0) return null

        val dtH = (tailEndTs - tailStartTs) / 3_600_000.0
        // Average over the whole tail. Zero elapsed time yields 0 instead of dividing by zero.
        val avgSpeed = if (dtH > 0) (tailDistM / 1000.0) / dtH else 0.0

        return AutoTrimSuggestion(
            trimFromIndex = trimIdx,
            distanceMeters = tailDistM,
            avgSpeedKmh = avgSpeed,
            reason = AutoTrimReason.HighwayReturnNoPoi
        )
    }

    /**
     * Sums haversine segment lengths from index from to index to. from equal to or greater than to
     * gives 0 because the range is empty.
     */
    private fun accumulateDistance(pts: List<GeoPoint>, from: Int, to: Int): Double {
        var d = 0.0
        for (i in from until to) {
            d += MapProcessing.haversineDistance(
                pts[i].lat, pts[i].lon, pts[i + 1].lat, pts[i + 1].lon
            )
        }
        return d
    }

    /**
     * Applies the suggested auto-trim, returning a new [TripInfo] with the
     * track trimmed accordingly. Does NOT persist — caller must save.
     */
    fun applyAutoTrim(trip: TripInfo, suggestion: AutoTrimSuggestion): TripInfo {
        // trimFromIndex is the tail's first point and trimTrack's end is inclusive, so that point
        // becomes the new last point and every later point is dropped.
        return trimTrack(trip, TrimRange(0, suggestion.trimFromIndex))
    }

    // -------------------------------------------------------------------------
    // Track trim
    // -------------------------------------------------------------------------

    /**
     * Returns a new [TripInfo] whose trackPoints are restricted to
     * [range.startIndex..range.endIndex] of the original list.
     * POIs whose timestamp falls outside the trimmed time window are dropped.
     */
    fun trimTrack(trip: TripInfo, range: TrimRange): TripInfo {
        // An empty track is returned as is, because coerceIn with a lastIndex of -1 would have max
        // below min.
        if (trip.trackPoints.isEmpty()) return trip

        val safeStart = range.startIndex.coerceIn(0, trip.trackPoints.lastIndex)
        // The end is clamped to at least safeStart, so a reversed range collapses to one point
        // instead of failing. For example, range 5..2 on 10 points keeps only point 5.
        val safeEnd   = range.endIndex.coerceIn(safeStart, trip.trackPoints.lastIndex)

        val trimmedPoints = trip.trackPoints.subList(safeStart, safeEnd + 1)

        val startTs = trimmedPoints.first().timestamp
        val endTs   = trimmedPoints.last().timestamp

        // POIs are kept by time, not by position. One stamped exactly at the first or last kept
        // timestamp survives.
        val filteredPois = trip.pois.filter { it.timestamp in startTs..endTs }

        return trip.copy(
            trackPoints = trimmedPoints,
            pois = filteredPois,
            startTime = trimmedPoints.first().timestamp,
            endTime = trimmedPoints.last().timestamp
        )
    }

    /**
     * Removes a selected internal segment and stitches the kept track parts together.
     * POIs inside the removed time window are dropped; POIs after it are retimed onto
     * the stitched timeline.
     */
    fun deleteSegment(trip: TripInfo, cut: StitchCut): TripInfo {
        // Fewer than three points cannot have an interior point to remove.
        if (trip.trackPoints.size < 3) return trip

        val safeStart = cut.removeStartIndex.coerceIn(0, trip.trackPoints.lastIndex)
        val safeEnd = cut.removeEndIndex.coerceIn(safeStart, trip.trackPoints.lastIndex)
        // Both boundary points are kept and only indices strictly between them go, so adjacent or
        // equal bounds delete nothing. Example: cut 3..7 keeps 0..3 and 7..end and drops 4, 5 and
        // 6.
        if (safeEnd <= safeStart + 1) return trip

        val leftPart = trip.trackPoints.subList(0, safeStart + 1).toList()
        val rightPart = trip.trackPoints.subList(safeEnd, trip.trackPoints.size).toList()
        if (leftPart.isEmpty() || rightPart.isEmpty()) return trip

        val cutStartTs = leftPart.last().timestamp
        val cutEndTs = rightPart.first().timestamp
        // Gap between the two boundary points. It is floored at zero when timestamps run
        // backwards, so the right part is never moved later in time.
        val removedDurationMs = (cutEndTs - cutStartTs).coerceAtLeast(0L)

        val shiftedRightPart = if (removedDurationMs > 0L) {
            // Shifting by the gap gives the right boundary point the same timestamp as the left
            // one. Example: left ends at 1000 ms and right starts at 5000 ms, so the gap is 4000
            // and the right part's first point becomes 1000 ms.
            rightPart.map { it.copy(timestamp = it.timestamp - removedDurationMs) }
        } else {
            rightPart
        }

        val mergedPoints = leftPart + shiftedRightPart
        val mergedPois = trip.pois.mapNotNull { poi ->
            when {
                // POIs strictly inside the window are dropped. One exactly at cutStartTs stays
                // unshifted, and one at cutEndTs moves with the right part. orderIndex is not
                // renumbered here, so dropped POIs leave gaps.
                poi.timestamp > cutStartTs && poi.timestamp < cutEndTs -> null
                poi.timestamp >= cutEndTs && removedDurationMs > 0L ->
                    poi.copy(timestamp = poi.timestamp - removedDurationMs)
                else -> poi
            }
        }

        return trip.copy(
            trackPoints = mergedPoints,
            pois = mergedPois,
            startTime = if (mergedPoints.isNotEmpty()) mergedPoints.first().timestamp else trip.startTime,
            endTime = if (mergedPoints.isNotEmpty()) mergedPoints.last().timestamp else trip.endTime
        )
    }

    /**
     * Removes the internal track segment between two selected POI anchors and stitches
     * the surviving points together, shifting later POIs onto the trimmed timeline.
     */
    fun deleteSegmentBetweenPois(trip: TripInfo, startPoiIndex: Int, endPoiIndex: Int): TripInfo {
        // Anchors need at least two POIs, and a cut needs at least two points.
        if (trip.trackPoints.size < 2 || trip.pois.size < 2) return trip

        // The POI indices are positions in orderIndex order, not positions in the stored pois
        // list.
        val orderedPois = trip.pois.sortedBy { it.orderIndex }
        val safeStartPoiIndex = startPoiIndex.coerceIn(0, orderedPois.lastIndex)
        val safeEndPoiIndex = endPoiIndex.coerceIn(safeStartPoiIndex, orderedPois.lastIndex)
        // Clamping keeps the end index at or after the start index. Equal indices mean an empty
        // selection.
        if (safeStartPoiIndex == safeEndPoiIndex) return trip

        val startAnchor = orderedPois[safeStartPoiIndex]
        val endAnchor = orderedPois[safeEndPoiIndex]
        // Anchors whose order disagrees with their time order are rejected, so the cut never runs
        // backwards.
        if (startAnchor.timestamp >= endAnchor.timestamp) return trip

        // Each anchor maps to the track point closest in time. The cut then keeps both boundary
        // points as deleteSegment does, so the two indices must be at least two apart.
        val startTrackIndex = nearestTrackIndexForTimestamp(trip.trackPoints, startAnchor.timestamp)
        val endTrackIndex = nearestTrackIndexForTimestamp(trip.trackPoints, endAnchor.timestamp)
        if (startTrackIndex < 0 || endTrackIndex <= startTrackIndex + 1) return trip

        val leftPart = trip.trackPoints.subList(0, startTrackIndex + 1).toList()
        val rightPart = trip.trackPoints.subList(endTrackIndex, trip.trackPoints.size).toList()
        if (leftPart.isEmpty() || rightPart.isEmpty()) return trip

        val removedDurationMs = (rightPart.first().timestamp - leftPart.last().timestamp).coerceAtLeast(0L)
        val shiftedRightPart = if (removedDurationMs > 0L) {
            rightPart.map { it.copy(timestamp = it.timestamp - removedDurationMs) }
        } else {
            rightPart
        }

        val mergedPoints = leftPart + shiftedRightPart
        val cutStartTs = leftPart.last().timestamp
        val cutEndTs = rightPart.first().timestamp
        // POIs are sorted against the boundary track points' timestamps, not the anchors' own. An
        // anchor stamped after its nearest track point therefore falls in the dropped window.
        // Survivors are then renumbered 0..n-1 in their previous orderIndex order.
        val mergedPois = trip.pois.mapNotNull { poi ->
            when {
                poi.timestamp <= cutStartTs -> poi
                poi.timestamp >= cutEndTs -> {
                    if (removedDurationMs > 0L) poi.copy(timestamp = poi.timestamp - removedDurationMs) else poi
                }
                else -> null
            }
        }.sortedBy { it.orderIndex }.mapIndexed { index, poi ->
            poi.copy(orderIndex = index)
        }

        // Both parts hold at least one point, so first() and last() cannot fail.
        return trip.copy(
            trackPoints = mergedPoints,
            pois = mergedPois,
            startTime = mergedPoints.first().timestamp,
            endTime = mergedPoints.last().timestamp
        )
    }



    /**
     * Replaces the coordinates of a single track point, keeping its timestamp.
     */
    fun moveTrackPoint(trip: TripInfo, pointIndex: Int, newLat: Double, newLon: Double): TripInfo {
        // An out-of-range index returns the trip unchanged. startTime and endTime stay valid
        // because timestamps are not touched.
        if (pointIndex !in trip.trackPoints.indices) return trip
        // Edits a mutable copy, so the input trip's list is not changed.
        val newPoints = trip.trackPoints.toMutableList()
        newPoints[pointIndex] = newPoints[pointIndex].copy(lat = newLat, lon = newLon)
        return trip.copy(trackPoints = newPoints)
    }

    /**
     * Removes full-link GPS teleports and recovery spikes while preserving the rest of the track.
     * A point is treated as a spike when it creates a mathematically impossible there-and-back jump
     * for the selected [tripType] and the track can be repaired by bypassing that single fix.
     * Teleport clusters and oscillating teleports are removed too; at most 8 passes are run.
     */
    fun cleanupGpsSpikes(trip: TripInfo, tripType: TripType = trip.tripType): GpsCleanupResult {
        // Tracks under three points have no interior point to judge.
        if (trip.trackPoints.size < 3) {
            return GpsCleanupResult(
                trip = trip,
                removedPoints = 0,
                passCount = 0
            )
        }

        var currentPoints = trip.trackPoints
        var removedPoints = 0
        var passCount = 0

        // Each pass chains the three filters, and each filter works on the previous one's output.
        // Passes repeat because removing a fix changes the neighbours that later checks compare
        // against.
        repeat(8) {
            val singlePoint = removeSinglePointGpsSpikes(currentPoints, tripType)
            val clusterPass = collapseTeleportClusters(singlePoint.points, tripType)
            val oscillationPass = removeOscillatingTeleports(clusterPass.points, tripType)
            val removedInPass = singlePoint.removedPoints + clusterPass.removedPoints + oscillationPass.removedPoints

            // repeat is inline, so the return below leaves cleanupGpsSpikes directly. passCount
            // counts only passes that removed something, so a clean track reports 0 passes.
            if (removedInPass == 0) {
                return GpsCleanupResult(
                    trip = trip.copy(
                        trackPoints = currentPoints,
                        startTime = currentPoints.first().timestamp,
                        endTime = currentPoints.last().timestamp
                    ),
                    removedPoints = removedPoints,
                    passCount = passCount
                )
            }

            // Only a pass that removed points advances currentPoints.
            currentPoints = oscillationPass.points
            removedPoints += removedInPass
            passCount += 1
        }

        // Reached only when all eight passes removed points, so spikes may remain that another
        // pass would catch. Every filter keeps the first and last point, so first() and last() are
        // safe.
        return GpsCleanupResult(
            trip = trip.copy(
                trackPoints = currentPoints,
                startTime = currentPoints.first().timestamp,
                endTime = currentPoints.last().timestamp
            ),
            removedPoints = removedPoints,
            passCount = passCount
        )
    }

    // -------------------------------------------------------------------------
    // Display mode
    // -------------------------------------------------------------------------

    fun applyDisplayMode(trip: TripInfo, mode: DisplayMode): TripInfo =
        when (mode) {
            DisplayMode.FULL_TRACK -> trip.copy(displayMode = mode)
            // The returned copy has no track points; the editor saves the trimmed track before this.
            DisplayMode.POI_ONLY   -> trip.copy(displayMode = mode, trackPoints = emptyList())
        }

    // -------------------------------------------------------------------------
    // POI ordering
    // -------------------------------------------------------------------------

    /**
     * Re-assigns orderIndex to [pois] after moving item at [fromIndex] to
     * [toIndex] in the list, using simple cyclic shift between those two positions.
     */
    fun reorderPois(pois: List<PoiPoint>, fromIndex: Int, toIndex: Int): List<PoiPoint> {
        // The same index returns the list untouched, without renumbering orderIndex.
        if (fromIndex == toIndex) return pois
        if (fromIndex !in pois.indices || toIndex !in pois.indices) return pois

        val mutable = pois.toMutableList()
        // Removing first and then inserting into the shortened list puts the item at position
        // toIndex of the result. Example: [A,B,C,D] from 0 to 2 gives [B,C,A,D], and from 3 to 1
        // gives [A,D,B,C].
        val item = mutable.removeAt(fromIndex)
        mutable.add(toIndex, item)

        // Every orderIndex is rewritten to its list position, which clears any earlier gaps or
        // duplicates.
        return mutable.mapIndexed { idx, poi -> poi.copy(orderIndex = idx) }
    }

    /**
     * Moves the POI at [index] one step earlier (direction = -1) or later
     * (direction = +1). Moves outside the list bounds return the list unchanged.
     */
    fun movePoi(pois: List<PoiPoint>, index: Int, direction: Int): List<PoiPoint> {
        // direction is not limited to ±1. Any in-bounds offset moves the POI that far, and 0 is a
        // no-op through reorderPois.
        val newIndex = index + direction
        if (index !in pois.indices || newIndex !in pois.indices) return pois
        return reorderPois(pois, index, newIndex)
    }

    // -------------------------------------------------------------------------
    // Publishing
    // -------------------------------------------------------------------------

    /**
     * Applies [mode] to [trip] and pairs the result with PUBLIC, or with DRAFT when
     * the content shown by that mode (or all content) is empty.
     */
    fun prepareForPublishing(trip: TripInfo, mode: DisplayMode): Pair<TripInfo, PublishStatus> {
        // POI_ONLY empties trackPoints in the copy, so the returned trip carries no track in that
        // mode.
        val effective = applyDisplayMode(trip, mode)
        val status = when {
            // Status depends on what the chosen mode shows. FULL_TRACK with no points is DRAFT
            // even if POIs exist, and POI_ONLY with no POIs is DRAFT even if a track existed.
            mode == DisplayMode.POI_ONLY && effective.pois.isEmpty() ->
                PublishStatus.DRAFT
            mode == DisplayMode.FULL_TRACK && effective.trackPoints.isEmpty() ->
                PublishStatus.DRAFT
            effective.pois.isEmpty() && effective.trackPoints.isEmpty() ->
                PublishStatus.DRAFT
            else -> PublishStatus.PUBLIC
        }
        return effective to status
    }

    // -------------------------------------------------------------------------
    // Statistics recalculation
    // -------------------------------------------------------------------------

    /**
     * Recalculates distance and average speed from the (possibly edited)
     * trackPoints. POI count and point count are always exact.
     */
    fun recalculateStatistics(trip: TripInfo): TripStatistics {
        // Distance and duration come only from trackPoints, so they reflect trims and cleanup but
        // not POIs.
        val distM = MapProcessing.totalDistance(trip.trackPoints)
        // Duration is the first-to-last span; zero or one point gives 0.
        val durationMs = if (trip.trackPoints.size >= 2)
            trip.trackPoints.last().timestamp - trip.trackPoints.first().timestamp
        else 0L
        val durationH = durationMs / 3_600_000.0
        // Zero or negative duration gives 0 km/h. Example: 30,000 m over 5,400,000 ms is 30 km in
        // 1.5 h, which is 20 km/h.
        val avgSpeed = if (durationH > 0) (distM / 1000.0) / durationH else 0.0

        return TripStatistics(
            totalDistanceMeters = distM,
            durationMillis = durationMs,
            averageSpeedKmh = avgSpeed,
            pointCount = trip.trackPoints.size,
            poiCount = trip.pois.size
        )
    }

    /**
     * Linear scan for the point closest in time. It does not assume sorted points, the strict
     * less-than keeps the earlier index on ties, and an empty list gives -1.
     */
    private fun nearestTrackIndexForTimestamp(points: List<GeoPoint>, timestamp: Long): Int {
        if (points.isEmpty()) return -1
        var bestIndex = 0
        var bestDelta = Long.MAX_VALUE
        for (index in points.indices) {
            val delta = abs(points[index].timestamp - timestamp)
            if (delta < bestDelta) {
                bestDelta = delta
                bestIndex = index
            }
        }
        return bestIndex
    }

    /**
     * Judges current against previous and next with four independent tests, and any one is enough
     * to remove it. Speeds come from speedKmh, so reversed timestamps read as very fast legs.
     */
    private fun shouldRemoveGpsSpike(
        previous: GeoPoint,
        current: GeoPoint,
        next: GeoPoint,
        tripType: TripType
    ): Boolean {
        val prevToCurrentKmh = speedKmh(previous, current)
        val currentToNextKmh = speedKmh(current, next)
        val prevToNextKmh = speedKmh(previous, next)

        val prevToCurrentMeters = MapProcessing.haversineDistance(previous.lat, previous.lon, current.lat, current.lon)
        val currentToNextMeters = MapProcessing.haversineDistance(current.lat, current.lon, next.lat, next.lon)
        val prevToNextMeters = MapProcessing.haversineDistance(previous.lat, previous.lon, next.lat, next.lon)
        // detourMeters is the path through current. Comparing it with the direct prevToNextMeters
        // shows how far current pulls the track out of line.
        val detourMeters = prevToCurrentMeters + currentToNextMeters

        val hardLimitKmh = gpsCleanupHardLimitKmh(tripType)
        val localSpikeLimitKmh = gpsCleanupLocalLimitKmh(tripType)
        val nearbyReturnMeters = gpsCleanupRecoveryRadiusMeters(tripType)
        val perpendicularOffsetMeters = pointToSegmentDistanceMeters(current, previous, next)

        // Example for BY_CAR (hard limit 205): previous and next are 100 m apart over 10 s, which
        // is 36 km/h and below 92.25. Current is 2 km away and reached in 5 s, which is 1440 km/h.
        // The detour of about 4 km exceeds max(240, 220), so current is removed.
        val mathematicallyImpossibleTeleport =
            (prevToCurrentKmh > hardLimitKmh || currentToNextKmh > hardLimitKmh) &&
                prevToNextKmh <= hardLimitKmh * 0.45 &&
                detourMeters > maxOf(prevToNextMeters * 2.4, prevToNextMeters + 120.0)

        // Both legs must exceed the local limit while the direct hop stays under 45 % of it. For
        // HIKING that means legs above 14 km/h and a bridge below 6.3 km/h.
        val localBridgeSpike =
            prevToCurrentKmh > localSpikeLimitKmh &&
                currentToNextKmh > localSpikeLimitKmh &&
                prevToNextKmh < localSpikeLimitKmh * 0.45 &&
                detourMeters > maxOf(prevToNextMeters * 2.4, prevToNextMeters + 120.0)

        // Catches out-and-back needles where previous and next nearly coincide. No leg speed is
        // required, but current must sit off the previous–next line by more than the per-type
        // perpendicular distance.
        val dangerousNeedleSpike =
            prevToNextMeters <= nearbyReturnMeters &&
                detourMeters > maxOf(
                    prevToNextMeters * 1.9,
                    prevToNextMeters + nearbyReturnMeters * 1.25
                ) &&
                perpendicularOffsetMeters > gpsCleanupNeedlePerpendicularMeters(tripType) &&
                prevToNextKmh < localSpikeLimitKmh * 0.75

        // Like the needle test, but it needs one leg above 85 % of the hard limit and uses a
        // tighter return radius, with no perpendicular check.
        val fastRecoveryNeedle =
            maxOf(prevToCurrentKmh, currentToNextKmh) > hardLimitKmh * 0.85 &&
                prevToNextMeters < nearbyReturnMeters * 0.85 &&
                detourMeters > nearbyReturnMeters * 1.7 + prevToNextMeters &&
                prevToNextKmh < localSpikeLimitKmh * 0.75

        return mathematicallyImpossibleTeleport ||
            localBridgeSpike ||
            dangerousNeedleSpike ||
            fastRecoveryNeedle
    }

    /**
     * Drops single interior fixes that look like spikes relative to the last kept point
     * and the following raw point. First and last points are always kept.
     */
    private fun removeSinglePointGpsSpikes(points: List<GeoPoint>, tripType: TripType): CleanupPointPassResult {
        if (points.size < 3) return CleanupPointPassResult(points, 0)

        var removedPoints = 0
        val kept = mutableListOf(points.first())
        // Only interior indices are tested. next is always the raw following point, even if that
        // point is itself removed later.
        for (index in 1 until points.lastIndex) {
            // previous is the last kept point, not the raw neighbour, so after a removal the next
            // fix is judged against the point before the spike.
            val previous = kept.last()
            val current = points[index]
            val next = points[index + 1]
            if (shouldRemoveGpsSpike(previous, current, next, tripType)) {
                removedPoints += 1
            } else {
                kept.add(current)
            }
        }

        kept.add(points.last())
        return CleanupPointPassResult(kept, removedPoints)
    }

    /**
     * Needs at least four points. When an end is found, the anchor is kept, the points strictly
     * between are dropped, and the end becomes the next anchor, so clusters can chain.
     */
    private fun collapseTeleportClusters(points: List<GeoPoint>, tripType: TripType): CleanupPointPassResult {
        if (points.size < 4) return CleanupPointPassResult(points, 0)

        val rebuilt = mutableListOf<GeoPoint>()
        var index = 0
        var removedPoints = 0

        // Stops before the last point, which is appended once after the loop. A cluster ending at
        // lastIndex moves index there and ends the loop, so that point is not added twice.
        while (index < points.lastIndex) {
            val anchor = points[index]
            val clusterEndIndex = findTeleportClusterEnd(points, index, tripType)
            if (clusterEndIndex != null) {
                rebuilt.add(anchor)
                // Example: anchor 4 and end 9 remove points 5 through 8, four points in all.
                removedPoints += clusterEndIndex - index - 1
                index = clusterEndIndex
            } else {
                rebuilt.add(anchor)
                index += 1
            }
        }

        rebuilt.add(points.last())
        return CleanupPointPassResult(rebuilt, removedPoints)
    }

    /**
     * Removes runs of points that are entered and left by fast, long jumps while the
     * points around the run connect plausibly.
     */
    private fun removeOscillatingTeleports(points: List<GeoPoint>, tripType: TripType): CleanupPointPassResult {
        if (points.size < 5) return CleanupPointPassResult(points, 0)

        val hardLimitKmh = gpsCleanupHardLimitKmh(tripType)
        val rebuilt = mutableListOf<GeoPoint>()
        var removedPoints = 0
        var index = 0

        while (index < points.size) {
            // Indices 0 and 1 and the final two indices are copied without being tested as run
            // starts. A run starting earlier can still cover the second-to-last point.
            if (index < 2 || index > points.lastIndex - 2) {
                rebuilt.add(points[index])
                index += 1
                continue
            }

            var removedBadSegment = false
            val maxExitIndex = minOf(index + 12, points.lastIndex)
            // Candidate runs span index through exitIndex, three to thirteen points. The first
            // exit that passes every test wins, so the shortest qualifying run is removed.
            for (exitIndex in (index + 2)..maxExitIndex) {
                val previous = points[index - 1]
                val current = points[index]
                val exit = points[exitIndex]

                val prevToCurrentMeters = MapProcessing.haversineDistance(previous.lat, previous.lon, current.lat, current.lon)
                val prevToCurrentKmh = speedKmh(previous, current)
                // The exit leg runs from exit to the point after it. At lastIndex there is none,
                // and MAX_VALUE with speed 0 makes the backward test fail, so no run ends on the
                // last point.
                val currentToExitMeters = if (exitIndex < points.lastIndex) {
                    val next = points[exitIndex + 1]
                    MapProcessing.haversineDistance(exit.lat, exit.lon, next.lat, next.lon)
                } else {
                    Double.MAX_VALUE
                }
                val currentToExitKmh = if (exitIndex < points.lastIndex) {
                    speedKmh(exit, points[exitIndex + 1])
                } else {
                    0.0
                }

                // Both jumps must exceed 60 % of the hard limit and 200 m. For BY_CAR that means
                // faster than 123 km/h.
                val isSuspiciousForward = prevToCurrentKmh > hardLimitKmh * 0.60 && prevToCurrentMeters > 200.0
                val isSuspiciousBackward = currentToExitKmh > hardLimitKmh * 0.60 && currentToExitMeters > 200.0

                if (isSuspiciousForward && isSuspiciousBackward) {
                    val previousAnchor = points[index - 1]
                    val exitAnchor = if (exitIndex < points.lastIndex) points[exitIndex + 1] else null
                    if (exitAnchor != null) {
                        // For BY_CAR, half the limit is 102.5 km/h. With a 1,000 m entry jump, the
                        // distance alternative needs the anchors under 700 m apart.
                        val bridgeDistance = MapProcessing.haversineDistance(previousAnchor.lat, previousAnchor.lon, exitAnchor.lat, exitAnchor.lon)
                        val bridgeSpeedKmh = speedKmh(previousAnchor, exitAnchor)
                        // Removable when the anchors connect below half the hard limit or sit closer than the entry jump
                        val isBridgeValid = bridgeSpeedKmh < hardLimitKmh * 0.50 || bridgeDistance < prevToCurrentMeters * 0.70
                        if (isBridgeValid) {
                            // Drops index through exitIndex inclusive and resumes at exitIndex +
                            // 1. That exit anchor is then tested like any other point.
                            val removedCount = exitIndex - index + 1
                            removedPoints += removedCount
                            index = exitIndex + 1
                            removedBadSegment = true
                            break
                        }
                    }
                }
            }

            if (!removedBadSegment) {
                rebuilt.add(points[index])
                index += 1
            }
        }

        return CleanupPointPassResult(rebuilt, removedPoints)
    }

    /**
     * Returns the farthest index after [startIndex] that can replace a cluster of noisy
     * points with a direct, plausible bridge from the start point, or null if none.
     */
    private fun findTeleportClusterEnd(points: List<GeoPoint>, startIndex: Int, tripType: TripType): Int? {
        val anchor = points[startIndex]
        // Looks at most gpsCleanupClusterMaxPoints points ahead, and the loop below stops once a
        // point is more than the per-type duration after the anchor.
        val maxEndIndex = minOf(points.lastIndex, startIndex + gpsCleanupClusterMaxPoints(tripType))
        val hardLimitKmh = gpsCleanupHardLimitKmh(tripType)

        var bestEndIndex: Int? = null
        var travelledMeters = 0.0
        var impossibleHopCount = 0
        var stationaryAnchorCount = 0

        // The counters are cumulative from the anchor's first segment. Once an impossible hop is
        // seen, every later end index inherits it.
        for (endIndex in (startIndex + 1)..maxEndIndex) {
            val previous = points[endIndex - 1]
            val current = points[endIndex]
            val segmentMeters = MapProcessing.haversineDistance(previous.lat, previous.lon, current.lat, current.lon)
            val segmentKmh = speedKmh(previous, current)
            travelledMeters += segmentMeters

            if (segmentMeters <= gpsCleanupClusterAnchorJitterMeters(tripType)) {
                stationaryAnchorCount += 1
            }
            if (segmentKmh > hardLimitKmh) {
                impossibleHopCount += 1
            }

            // An end right after the anchor would remove nothing, so it only feeds the counters.
            if (endIndex <= startIndex + 1) continue
            if (current.timestamp - anchor.timestamp > gpsCleanupClusterMaxDurationMs(tripType)) break

            val directMeters = MapProcessing.haversineDistance(anchor.lat, anchor.lon, current.lat, current.lon)
            val directKmh = speedKmh(anchor, current)
            // HIKING example (extra 45 m): with anchor and end 10 m apart, the path must exceed
            // max(22, 55) = 55 m. Without two near-stationary hops it must also exceed max(32,
            // 86.5) = 86.5 m.
            val looksLikeClusterByJitter = travelledMeters > maxOf(
                directMeters * 2.2,
                directMeters + gpsCleanupClusterExtraDistanceMeters(tripType)
            )
            val bridgeIsPlausible = directKmh <= gpsCleanupClusterBridgeLimitKmh(tripType)
            val containsAtLeastOneImpossibleHop = impossibleHopCount >= 1
            val peppersAroundAnchor =
                stationaryAnchorCount >= 2 ||
                    travelledMeters > maxOf(
                        directMeters * 3.2,
                        directMeters + gpsCleanupClusterExtraDistanceMeters(tripType) * 1.7
                    )

            if (containsAtLeastOneImpossibleHop &&
                bridgeIsPlausible &&
                looksLikeClusterByJitter &&
                peppersAroundAnchor
            ) {
                // Later qualifying ends overwrite earlier ones, so the farthest is returned.
                bestEndIndex = endIndex
            }
        }

        return bestEndIndex
    }

    /**
     * Projects in raw degree space, treating lat and lon as planar, and clamps the ratio to 0..1
     * so points past either end measure to that endpoint. Only the final distance uses haversine.
     * A zero-length segment falls back to the distance from its start.
     */
    private fun pointToSegmentDistanceMeters(point: GeoPoint, lineStart: GeoPoint, lineEnd: GeoPoint): Double {
        val deltaLon = lineEnd.lon - lineStart.lon
        val deltaLat = lineEnd.lat - lineStart.lat
        val lengthSquared = deltaLon * deltaLon + deltaLat * deltaLat
        if (lengthSquared == 0.0) {
            return MapProcessing.haversineDistance(point.lat, point.lon, lineStart.lat, lineStart.lon)
        }

        val projectedRatio = (
            ((point.lon - lineStart.lon) * deltaLon + (point.lat - lineStart.lat) * deltaLat) / lengthSquared
            ).coerceIn(0.0, 1.0)

        val projectedLon = lineStart.lon + projectedRatio * deltaLon
        val projectedLat = lineStart.lat + projectedRatio * deltaLat
        return MapProcessing.haversineDistance(point.lat, point.lon, projectedLat, projectedLon)
    }

    private fun speedKmh(from: GeoPoint, to: GeoPoint): Double {
        // Time is floored at 1 ms, so equal or reversed timestamps never divide by zero but turn
        // any distance into a very high speed. For example, 10 m over 1 ms is 36,000 km/h.
        val dtMs = (to.timestamp - from.timestamp).coerceAtLeast(1L)
        val meters = MapProcessing.haversineDistance(from.lat, from.lon, to.lat, to.lon)
        val hours = dtMs / 3_600_000.0
        return (meters / 1000.0) / hours
    }

    /**
     * Hard limit: legs above it count as impossible hops. These when expressions list every
     * TripType with no else branch, so a new type fails to compile until each table gives it a
     * value.
     */
    private fun gpsCleanupHardLimitKmh(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 30.0
            TripType.BY_BIKE -> 85.0
            TripType.OFF_ROAD -> 130.0
            TripType.BY_CAR -> 205.0
            TripType.NONE -> 170.0
        }

    /**
     * Local limit: the both-legs-fast threshold for localBridgeSpike and the base for the
     * slow-bridge checks in the needle tests.
     */
    private fun gpsCleanupLocalLimitKmh(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 14.0
            TripType.BY_BIKE -> 45.0
            TripType.OFF_ROAD -> 82.0
            TripType.BY_CAR -> 125.0
            TripType.NONE -> 105.0
        }

    /**
     * How close previous and next must be for the needle tests to apply.
     */
    private fun gpsCleanupRecoveryRadiusMeters(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 22.0
            TripType.BY_BIKE -> 38.0
            TripType.OFF_ROAD -> 65.0
            TripType.BY_CAR -> 90.0
            TripType.NONE -> 40.0
        }

    /**
     * Minimum sideways offset from the previous–next line for dangerousNeedleSpike.
     */
    private fun gpsCleanupNeedlePerpendicularMeters(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 9.0
            TripType.BY_BIKE -> 15.0
            TripType.OFF_ROAD -> 24.0
            TripType.BY_CAR -> 30.0
            TripType.NONE -> 12.0
        }

    /**
     * Highest speed the direct anchor-to-end hop may imply for a cluster to be collapsed.
     */
    private fun gpsCleanupClusterBridgeLimitKmh(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 12.0
            TripType.BY_BIKE -> 35.0
            TripType.OFF_ROAD -> 70.0
            TripType.BY_CAR -> 95.0
            TripType.NONE -> 80.0
        }

    /**
     * Extra path length, beyond the direct distance, that a cluster must show.
     */
    private fun gpsCleanupClusterExtraDistanceMeters(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 45.0
            TripType.BY_BIKE -> 110.0
            TripType.OFF_ROAD -> 220.0
            TripType.BY_CAR -> 320.0
            TripType.NONE -> 180.0
        }

    /**
     * Segments at or below this length count as near-stationary hops around the anchor.
     */
    private fun gpsCleanupClusterAnchorJitterMeters(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 8.0
            TripType.BY_BIKE -> 14.0
            TripType.OFF_ROAD -> 22.0
            TripType.BY_CAR -> 28.0
            TripType.NONE -> 18.0
        }

    /**
     * Time window from the anchor within which a cluster end may lie.
     */
    private fun gpsCleanupClusterMaxDurationMs(tripType: TripType): Long =
        when (tripType) {
            TripType.HIKING -> 120_000L
            TripType.BY_BIKE -> 150_000L
            TripType.OFF_ROAD -> 180_000L
            TripType.BY_CAR -> 210_000L
            TripType.NONE -> 180_000L
        }

    /**
     * Maximum number of points ahead of the anchor searched for a cluster end.
     */
    private fun gpsCleanupClusterMaxPoints(tripType: TripType): Int =
        when (tripType) {
            TripType.HIKING -> 12
            TripType.BY_BIKE -> 14
            TripType.OFF_ROAD -> 18
            TripType.BY_CAR -> 22
            TripType.NONE -> 18
        }

    /**
     * Returns true only when a new live fix is likely caused by a GPS/network jump
     * rather than legitimate movement. The filter is intentionally conservative so it
     * does not drop ordinary fast driving or slower close-range corrections.
     */
    fun shouldDropLiveTrackPoint(
        previousAccepted: GeoPoint?,
        candidate: GeoPoint,
        tripType: TripType,
        accuracyMeters: Double? = null
    ): Boolean {
        // With no earlier accepted fix, the first fix is always accepted.
        if (previousAccepted == null) return false
        val previous = previousAccepted
        // Non-increasing timestamps are dropped outright, so speedKmh's 1 ms floor never applies
        // here.
        if (candidate.timestamp <= previous.timestamp) return true

        val distanceMeters = MapProcessing.haversineDistance(
            previous.lat,
            previous.lon,
            candidate.lat,
            candidate.lon
        )
        // Moves under 2 m are always accepted, whatever speed they imply.
        if (distanceMeters < 2.0) return false

        val transitionKmh = speedKmh(previous, candidate)
        // Accuracy is clamped to 0..80 m, so its tolerance tops out at 280 m, and null counts as
        // 0. Example: 40 m accuracy raises the BY_CAR hard-jump floor from 120 m to 140 m.
        val safeAccuracy = accuracyMeters?.coerceIn(0.0, 80.0) ?: 0.0
        val extraAccuracyTolerance = safeAccuracy * 3.5

        val hardJump =
            distanceMeters > maxOf(liveTrackingMinJumpMeters(tripType), extraAccuracyTolerance) &&
                transitionKmh > liveTrackingHardLimitKmh(tripType)

        // A far teleport needs a long jump but only 55 % of the hard limit. HIKING example: 150 m
        // in 60 s is 9 km/h, under the 15 km/h limit but above 8.25 and beyond 140 m, so the fix
        // is dropped.
        val farTeleport =
            distanceMeters > liveTrackingAbsoluteJumpMeters(tripType) &&
                transitionKmh > liveTrackingHardLimitKmh(tripType) * 0.55

        return hardJump || farTeleport
    }

    /**
     * Live-tracking thresholds, kept apart from the cleanup tables.
     */
    private fun liveTrackingHardLimitKmh(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 15.0
            TripType.BY_BIKE -> 55.0
            TripType.OFF_ROAD -> 110.0
            TripType.BY_CAR -> 185.0
            TripType.NONE -> 95.0
        }

    private fun liveTrackingMinJumpMeters(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 35.0
            TripType.BY_BIKE -> 55.0
            TripType.OFF_ROAD -> 85.0
            TripType.BY_CAR -> 120.0
            TripType.NONE -> 60.0
        }

    private fun liveTrackingAbsoluteJumpMeters(tripType: TripType): Double =
        when (tripType) {
            TripType.HIKING -> 140.0
            TripType.BY_BIKE -> 240.0
            TripType.OFF_ROAD -> 380.0
            TripType.BY_CAR -> 650.0
            TripType.NONE -> 260.0
        }

    /**
     * Output of one cleanup filter: the surviving points and how many it removed.
     */
    private data class CleanupPointPassResult(
        val points: List<GeoPoint>,
        val removedPoints: Int
    )

    /**
     * removedPoints sums all passes, and passCount counts only passes that removed at least one
     * point.
     */
    data class GpsCleanupResult(
        val trip: TripInfo,
        val removedPoints: Int,
        val passCount: Int
    )

    private const val AUTO_TRIM_MIN_DISTANCE_M = 20_000.0  // 20 km
    /**
     * Segments at or above this speed extend the auto-trim tail, and slower ones end it.
     */
    private const val AUTO_TRIM_MIN_SPEED_KMH  = 80.0
}
