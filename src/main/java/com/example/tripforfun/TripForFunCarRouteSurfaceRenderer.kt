/*
 * Renders a map onto an Android Auto host surface and turns the host's touch gestures into map
 * movement. Update methods and SurfaceCallback events only store state and call draw(). draw()
 * throttles to one frame per 33 ms on the main looper; drawNow() then locks the surface, and
 * drawContent() paints tiles, the route, markers, bubbles and overlay buttons. Two view modes
 * share the state: a follow viewport rebuilt each frame from the route or location, and a manual
 * viewport created on the first pan, zoom or rotate and dropped after 12 s without input. Each
 * frame records the bounds of the buttons it drew, and onClick hit-tests against them, so taps act
 * on what was last painted.
 */
package com.example.tripforfun

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * All timers are Runnables posted to mainHandler; shutdown() removes every one of them and stops
 * the tile provider.
 */
internal class TripForFunCarRouteSurfaceRenderer(
    private val carContext: CarContext,
) : SurfaceCallback {
    /**
     * Optional sink for surface failures; until it is set, reportSurfaceFailure still marks a
     * failure as reported but sends it nowhere, so that failure is never delivered later.
     */
    private var diagnosticsReporter: ((category: String, throwable: Throwable) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Tile loads finish asynchronously; each loaded tile posts draw() onto the main looper so the
     * frame that lacked it is repainted, and the throttle in draw() merges bursts of loads into
     * one frame per 33 ms.
     */
    private val tileProvider = AndroidAutoRasterTileProvider(
        context = carContext.applicationContext,
        onTileLoaded = {
            mainHandler.post { draw() }
        },
        onFailure = { throwable ->
            reportSurfaceFailure("android_auto_tile_load_failed", throwable)
        },
    )
    private var actionCallbacks: CarMapActionCallbacks? = null

    /**
     * With at least two planned points, drawContent takes the route branch; otherwise it falls
     * back to the idle map around currentLocation.
     */
    private var snapshot: ActiveRouteExecutionMapSnapshot? = null
    private var currentLocation: GeoPoint? = null
    private var routePois: List<CarMapPoi> = emptyList()
    private var selectedPoi: CarMapPoi? = null
    private var surfaceContainer: SurfaceContainer? = null
    /**
     * Identity of the route last seen by updateSnapshot; a change resets browsing state and shows
     * the info bubble.
     */
    private var currentRouteKey: String? = null
    /**
     * Viewport of the last painted frame; onClick projects POIs through it, and
     * ensureManualViewport copies it when browsing begins.
     */
    private var lastViewport: CarMapViewport? = null
    /**
     * Non-null while the user browses; it overrides the follow viewport in both build*Viewport
     * methods until resumeFollow clears it.
     */
    private var manualViewport: CarManualMapViewport? = null
    /**
     * Hit-test bounds rewritten by drawMapControls and drawActionOverlay on each frame and read by
     * onClick.
     */
    private var overlayButtons: List<CarMapOverlayButton> = emptyList()
    private var actionOverlayButtons: List<CarMapActionOverlayButton> = emptyList()
    private var actionUiState = CarMapActionUiState()
    /**
     * Wall-clock deadlines in ms, compared with System.currentTimeMillis(); 0 means hidden, and
     * overlays start visible for the first 10 s after construction.
     */
    private var infoBubbleVisibleUntilMs = 0L
    private var selectedPoiVisibleUntilMs = 0L
    private var overlayVisibleUntilMs = System.currentTimeMillis() + 10_000L
    /**
     * Host-reported unobstructed region; while it is empty, drawContent uses the whole surface
     * instead.
     */
    private var visibleArea: Rect = Rect()
    private var darkMode: Boolean = false
    private var panModeActive: Boolean = false
    private var northUp: Boolean = false
    private var poiLayerVisible: Boolean = true
    /**
     * Product of pinch scale factors since the last zoom step; it is reset to 1 on each step, on a
     * route change and in resumeFollow.
     */
    private var scaleAccumulator: Float = 1f
    /**
     * Angle of the previous pinch focus around the map centre, used to turn a circling pinch into
     * rotation; scroll and fling clear it so a later pinch starts fresh.
     */
    private var lastScaleFocusAngleDegrees: Double? = null
    private var lastScaleAtMs = 0L
    /**
     * isDrawing blocks re-entrant drawNow calls; drawScheduled makes draw() keep at most one
     * drawRunnable pending.
     */
    private var isDrawing: Boolean = false
    private var drawScheduled: Boolean = false
    private var lastDrawAtMs: Long = 0L
    /**
     * Keys combine category and exception class name, so each distinct failure type is reported
     * once per renderer.
     */
    private val reportedSurfaceFailures = mutableSetOf<String>()

    private val resumeFollowRunnable = Runnable {
        resumeFollow()
    }

    /**
     * The flag is cleared before drawing, so a draw() requested during drawNow can schedule the
     * next frame.
     */
    private val drawRunnable = Runnable {
        drawScheduled = false
        drawNow()
    }

    private val hideInfoBubbleRunnable = Runnable {
        infoBubbleVisibleUntilMs = 0L
        draw()
    }

    private val hideSelectedPoiRunnable = Runnable {
        selectedPoi = null
        selectedPoiVisibleUntilMs = 0L
        draw()
    }

    /**
     * Rechecks the deadline, which showOverlaysTemporarily may have extended, before clearing the
     * lists, so onClick stops hitting buttons that are no longer drawn.
     */
    private val hideOverlayRunnable = Runnable {
        if (!areOverlaysVisible()) {
            overlayButtons = emptyList()
            actionOverlayButtons = emptyList()
            draw()
        }
    }

    fun setDiagnosticsReporter(reporter: (category: String, throwable: Throwable) -> Unit) {
        diagnosticsReporter = reporter
    }

    fun setActionCallbacks(callbacks: CarMapActionCallbacks) {
        actionCallbacks = callbacks
    }

    /**
     * recordingActive selects the filled-square form of the record icon in
     * drawActionOverlayIconShape.
     */
    fun updateActionUiState(recordingActive: Boolean, hasActiveRoute: Boolean, infoPaneVisible: Boolean) {
        actionUiState = CarMapActionUiState(
            recordingActive = recordingActive,
            hasActiveRoute = hasActiveRoute,
            infoPaneVisible = infoPaneVisible,
        )
        draw()
    }

    /**
     * The same route key only swaps data and theme. A different key, including a change to or from
     * null, drops the manual viewport, the selected POI and pinch state, and shows the info bubble
     * for 6 s.
     */
    fun updateSnapshot(snapshot: ActiveRouteExecutionMapSnapshot?, darkMode: Boolean) {
        this.snapshot = snapshot
        this.darkMode = darkMode
        val nextRouteKey = snapshot?.carRouteKey()
        if (nextRouteKey != currentRouteKey) {
            currentRouteKey = nextRouteKey
            manualViewport = null
            selectedPoi = null
            scaleAccumulator = 1f
            lastScaleFocusAngleDegrees = null
            infoBubbleVisibleUntilMs = if (snapshot != null) System.currentTimeMillis() + 6_000L else 0L
            // Any pending hide from the previous route is cancelled before a fresh one is posted,
            // so the 6 s counts from this change.
            mainHandler.removeCallbacks(hideInfoBubbleRunnable)
            if (snapshot != null) {
                mainHandler.postDelayed(hideInfoBubbleRunnable, 6_000L)
            }
        }
        draw()
    }

    fun updateCurrentLocation(point: GeoPoint?) {
        currentLocation = point
        draw()
    }

    fun updatePois(pois: List<CarMapPoi>) {
        routePois = pois
        // Keeps the selection only if a POI with the same id is still present; with no selection
        // the check also passes and just reassigns null.
        if (selectedPoi?.id !in pois.map { it.id }) {
            selectedPoi = null
        }
        draw()
    }

    /**
     * Entering pan mode starts the 12 s inactivity timer; leaving it does not end browsing early.
     */
    fun updatePanMode(active: Boolean) {
        panModeActive = active
        if (active) {
            enterBrowseMode()
        }
        draw()
    }

    /**
     * Removes every pending runnable so none fires afterwards; the current surface is not released
     * here.
     */
    fun shutdown() {
        mainHandler.removeCallbacks(resumeFollowRunnable)
        mainHandler.removeCallbacks(drawRunnable)
        mainHandler.removeCallbacks(hideInfoBubbleRunnable)
        mainHandler.removeCallbacks(hideSelectedPoiRunnable)
        mainHandler.removeCallbacks(hideOverlayRunnable)
        tileProvider.shutdown()
    }

    /**
     * Rotating the screen deltas by the bearing turns them into world-pixel deltas along the
     * rotated map's axes. Example: at bearing 90, a scroll of (10, 0) moves the centre by (0, 10).
     * The gesture also restarts the overlay and browse timers.
     */
    override fun onScroll(distanceX: Float, distanceY: Float) {
        showOverlaysTemporarily()
        lastScaleFocusAngleDegrees = null
        // With neither a painted viewport nor a route to build one from, the scroll has no effect
        // beyond showing overlays.
        val viewport = ensureManualViewport() ?: return
        val radians = viewport.bearingDegrees * PI / 180.0
        val dx = distanceX * cos(radians) - distanceY * sin(radians)
        val dy = distanceX * sin(radians) + distanceY * cos(radians)
        manualViewport = viewport.copy(
            centerX = viewport.centerX + dx,
            centerY = viewport.centerY + dy,
        )
        enterBrowseMode()
        draw()
    }

    override fun onFling(velocityX: Float, velocityY: Float) {
        showOverlaysTemporarily()
        lastScaleFocusAngleDegrees = null
        val viewport = ensureManualViewport() ?: return
        // Velocity is rotated by the map bearing, as in onScroll, and scaled into a world-pixel
        // offset: 1000 px/s moves the centre 140 px the other way.
        val factor = 0.14f
        val radians = viewport.bearingDegrees * PI / 180.0
        val vx = velocityX * cos(radians) - velocityY * sin(radians)
        val vy = velocityX * sin(radians) + velocityY * cos(radians)
        manualViewport = viewport.copy(
            centerX = viewport.centerX - vx * factor,
            centerY = viewport.centerY - vy * factor,
        )
        enterBrowseMode()
        draw()
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        showOverlaysTemporarily()
        // Rejects NaN, infinite and non-positive factors before they enter the running product.
        if (!scaleFactor.isFinite() || scaleFactor <= 0f) {
            return
        }
        maybeRotateFromScaleFocus(focusX, focusY)
        // Each factor is clamped to 0.5..2 and multiplied in; a product of 1.28 or more zooms in
        // one step, and 0.78 or less zooms out one step. Example: three events of 1.1 give 1.331,
        // so zoom in; three of 0.9 give 0.729, so zoom out. A single factor of 5 counts as 2 and
        // still yields one step.
        scaleAccumulator *= scaleFactor.coerceIn(0.5f, 2.0f)
        if (scaleAccumulator >= 1.28f) {
            zoomManualBy(1, focusX, focusY)
            scaleAccumulator = 1f
        } else if (scaleAccumulator <= 0.78f) {
            zoomManualBy(-1, focusX, focusY)
            scaleAccumulator = 1f
        }
    }

    /**
     * Taps are handled in priority order: action buttons, then the tap that only reveals hidden
     * overlays, then map controls, then POI selection, and finally an empty-map tap that just
     * restarts the browse timer.
     */
    override fun onClick(x: Float, y: Float) {
        val wasVisible = areOverlaysVisible()
        // While overlays are hidden, only the INFO button reacts; a hit on an action button
        // returns without extending overlay visibility.
        actionOverlayButtons.firstOrNull {
            it.bounds.contains(x, y) && (wasVisible || it.type == CarMapActionOverlayButtonType.INFO)
        }?.let { button ->
            handleActionOverlayButton(button.type)
            return
        }
        showOverlaysTemporarily()
        // A tap while overlays were hidden only reveals them and never reaches controls or POIs.
        if (!wasVisible) {
            return
        }
        overlayButtons.firstOrNull { it.bounds.contains(x, y) }?.let { button ->
            handleOverlayButton(button.type)
            return
        }
        val viewport = lastViewport ?: return
        if (poiLayerVisible) {
            // Picks the POI whose projection is nearest the tap among those within 48 px outside
            // the view, and accepts it only within 42 px. Example: a marker 30 px away is
            // selected; at 50 px nothing is, and the tap falls through to enterBrowseMode.
            val tappedPoi = routePois
                .map { poi -> poi to viewport.project(poi.point) }
                .filter { (_, point) -> point.isInside(viewport.area.expandedCopy(48f)) }
                .minByOrNull { (_, point) -> hypot((point.x - x).toDouble(), (point.y - y).toDouble()) }
                ?.takeIf { (_, point) -> hypot((point.x - x).toDouble(), (point.y - y).toDouble()) <= 42.0 }
                ?.first

            if (tappedPoi != null) {
                selectedPoi = tappedPoi
                // Selection lasts 10 s. The runnable clears it, and drawSelectedPoiBubble also
                // drops it if a frame runs past the deadline first.
                selectedPoiVisibleUntilMs = System.currentTimeMillis() + 10_000L
                mainHandler.removeCallbacks(hideSelectedPoiRunnable)
                mainHandler.postDelayed(hideSelectedPoiRunnable, 10_000L)
                enterBrowseMode()
                draw()
                return
            }
        }
        enterBrowseMode()
    }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        // Releases the previous container's surface before adopting the new one, then paints.
        this.surfaceContainer?.surface?.release()
        this.surfaceContainer = surfaceContainer
        draw()
    }

    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        // The container is forgotten only if it is the one being drawn to, so a late destroy of an
        // old surface does not blank the new one; the destroyed surface is released either way.
        if (this.surfaceContainer?.surface == surfaceContainer.surface) {
            this.surfaceContainer = null
        }
        surfaceContainer.surface?.release()
    }

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        // Copied so later changes to the caller's Rect object cannot shift the layout.
        this.visibleArea = Rect(visibleArea)
        draw()
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        draw()
    }

    /**
     * Limits drawing to about 30 frames a second: the frame runs 33 ms after the previous one
     * finished, or at once if that time has passed. Example: 10 ms ago gives a 23 ms delay; 50 ms
     * ago gives -17, clamped to 0. Extra calls while a frame is pending are dropped, because that
     * frame reads the latest state anyway.
     */
    private fun draw() {
        if (drawScheduled) return
        val elapsed = System.currentTimeMillis() - lastDrawAtMs
        val delay = (33L - elapsed).coerceIn(0L, 33L)
        drawScheduled = true
        mainHandler.postDelayed(drawRunnable, delay)
    }

    private fun drawNow() {
        // A frame requested while one is being painted is deferred to the next slot instead of
        // locking the surface twice.
        if (isDrawing) {
            draw()
            return
        }
        // Without a valid surface the frame is skipped; onSurfaceAvailable requests a new one
        // later.
        val container = surfaceContainer ?: return
        val surface = container.surface ?: return
        if (!surface.isValid) return

        isDrawing = true
        // If lockCanvas throws either exception, the frame is skipped and isDrawing is cleared so
        // later frames still run.
        val canvas: Canvas = try {
            surface.lockCanvas(null)
        } catch (_: IllegalArgumentException) {
            isDrawing = false
            return
        } catch (_: IllegalStateException) {
            isDrawing = false
            return
        }
        // Paint errors are reported, and finally always posts the locked canvas and resets the
        // flags, so one failed frame cannot leave the surface locked or block later frames.
        try {
            drawContent(canvas, container.width, container.height)
        } catch (throwable: RuntimeException) {
            reportSurfaceFailure("android_auto_surface_draw_failed", throwable)
        } finally {
            runCatching {
                surface.unlockCanvasAndPost(canvas)
            }.onFailure { throwable ->
                reportSurfaceFailure("android_auto_surface_unlock_failed", throwable)
            }
            lastDrawAtMs = System.currentTimeMillis()
            isDrawing = false
        }
    }

    /**
     * Sends each category and exception-class pair once; repeats, such as the same draw error on
     * every frame, are dropped.
     */
    private fun reportSurfaceFailure(category: String, throwable: Throwable) {
        val key = "$category:${throwable.javaClass.name}"
        if (!reportedSurfaceFailures.add(key)) return
        diagnosticsReporter?.invoke(category, throwable)
    }

    private fun drawContent(canvas: Canvas, width: Int, height: Int) {
        // Dark colours apply when either the app setting or the host theme is dark.
        val backgroundColor = if (darkMode || carContext.isDarkMode) Color.rgb(11, 18, 18) else Color.rgb(242, 247, 242)
        val routeColor = if (darkMode || carContext.isDarkMode) Color.rgb(0, 126, 91) else Color.rgb(0, 92, 68)
        val routeHaloColor = if (darkMode || carContext.isDarkMode) Color.argb(190, 5, 10, 14) else Color.argb(210, 255, 255, 255)
        val textColor = if (darkMode || carContext.isDarkMode) Color.WHITE else Color.rgb(20, 31, 28)
        canvas.drawColor(backgroundColor)
        // safeArea, the host visible area or the whole surface when none is known, places bubbles
        // and attribution; the map itself fills contentArea, the full surface clamped to at least
        // 1x1.
        val safeArea = visibleArea.takeIf { !it.isEmpty } ?: Rect(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
        val contentArea = RectF(0f, 0f, width.coerceAtLeast(1).toFloat(), height.coerceAtLeast(1).toFloat())
        val safeContentArea = RectF(safeArea)

        val snapshot = snapshot
        // The route branch needs two points to draw a line; otherwise the idle branch centres on
        // the current location or shows the loading grid.
        if (snapshot != null && snapshot.plannedRoutePoints.size >= 2) {
            val plannedRoutePoints = snapshot.plannedRoutePoints
            // A null viewport leaves only the loading grid and the action overlay; map controls
            // are not drawn in that case.
            val viewport = buildActiveViewport(plannedRoutePoints, contentArea) ?: run {
                drawTileFallback(canvas, contentArea, textColor)
                drawActionOverlay(canvas, contentArea)
                return
            }
            // Kept so taps and the start of browsing use exactly the geometry just painted.
            lastViewport = viewport
            val saved = canvas.save()
            canvas.clipRect(contentArea)
            drawRasterTiles(canvas, viewport)
            // In dark mode a translucent black layer dims the tiles beneath the route.
            if (darkMode || carContext.isDarkMode) {
                paint.style = Paint.Style.FILL
                paint.color = Color.argb(74, 0, 0, 0)
                canvas.drawRect(contentArea, paint)
            }
            // The route is drawn twice along the same points: a 9 px halo first, then the 5 px
            // route colour over it, so the line keeps an outline on any tile colour.
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = 9f
            paint.color = routeHaloColor
            drawRoutePolyline(canvas, viewport, plannedRoutePoints)
            paint.strokeWidth = 5f
            paint.color = routeColor
            drawRoutePolyline(canvas, viewport, plannedRoutePoints)

            val points = plannedRoutePoints.filter { it.hasValidCoordinates() }
            // Endpoint markers are drawn while within 64 px outside the view, so a marker partly
            // off the edge still shows.
            val endpointArea = contentArea.expandedCopy(64f)
            points.firstOrNull()?.let(viewport::project)?.takeIf { it.isInside(endpointArea) }?.let {
                drawEndpoint(canvas, it, Color.rgb(27, 94, 32), "Start")
            }
            points.lastOrNull()?.let(viewport::project)?.takeIf { it.isInside(endpointArea) }?.let {
                drawEndpoint(canvas, it, Color.rgb(183, 28, 28), "Finish")
            }
            currentLocation?.takeIf { it.hasValidCoordinates() }?.let {
                drawCurrentLocation(canvas, viewport.project(it))
            }
            drawPoiMarkers(canvas, viewport)
            drawMapAttribution(canvas, safeContentArea)
            // The clip is restored before the bubble and overlays, which are drawn last so they
            // sit above the map; drawing them also refreshes the button bounds used by onClick.
            canvas.restoreToCount(saved)
            drawSelectedPoiBubble(canvas, safeArea, textColor)
            drawActionOverlay(canvas, contentArea)
            drawMapControls(canvas, contentArea)
            return
        }

        val point = currentLocation?.takeIf { it.hasValidCoordinates() }
        if (point == null) {
            drawTileFallback(canvas, contentArea, textColor)
            drawActionOverlay(canvas, contentArea)
            return
        }

        val viewport = buildIdleViewport(point, contentArea) ?: run {
            drawTileFallback(canvas, contentArea, textColor)
            drawActionOverlay(canvas, contentArea)
            return
        }
        lastViewport = viewport
        val saved = canvas.save()
        canvas.clipRect(contentArea)
        drawRasterTiles(canvas, viewport)
        if (darkMode || carContext.isDarkMode) {
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(74, 0, 0, 0)
            canvas.drawRect(contentArea, paint)
        }
        drawPoiMarkers(canvas, viewport)
        drawCurrentLocation(canvas, viewport.project(point))
        drawMapAttribution(canvas, safeContentArea)
        canvas.restoreToCount(saved)
        drawSelectedPoiBubble(canvas, safeArea, textColor)
        drawActionOverlay(canvas, contentArea)
        drawMapControls(canvas, contentArea)
    }

    /**
     * The manual viewport wins when present; otherwise the view follows the route, using the
     * bearing from routeBearingNearCurrent, or 0 when that is null or north-up is set.
     */
    private fun buildActiveViewport(routePoints: List<GeoPoint>, area: RectF): CarMapViewport? {
        maybeResumeFollow()
        manualViewport?.let { manual ->
            return manual.toViewport(area)
        }

        val followBearingDegrees = if (northUp) {
            0.0
        } else {
            routeBearingNearCurrent(routePoints, currentLocation) ?: 0.0
        }
        return buildCarMapViewport(
            routePoints = routePoints,
            currentLocation = currentLocation,
            area = area,
            bearingDegrees = followBearingDegrees,
        )
    }

    /**
     * The idle view is fixed at zoom 12, centred on the point and north-up. It is null for an area
     * under 2 px in either dimension, which makes the caller draw the loading grid.
     */
    private fun buildIdleViewport(point: GeoPoint, area: RectF): CarMapViewport? {
        maybeResumeFollow()
        manualViewport?.let { manual ->
            return manual.toViewport(area)
        }
        if (area.width() < 2f || area.height() < 2f) return null
        val zoom = 12
        val center = point.toWorldPixel(zoom)
        return CarMapViewport(
            zoom = zoom,
            centerX = center.x,
            centerY = center.y,
            area = area,
            bearingDegrees = 0.0,
        )
    }

    /**
     * Covers the viewport's world-pixel bounds with 256 px tiles at its zoom. The canvas is
     * rotated by the negative bearing about the area centre, so tiles are laid out unrotated at
     * their offset from the viewport centre. Example: centre x 1000, area centre 400 and tileX 3
     * give left = 400 + 768 - 1000 = 168.
     */
    private fun drawRasterTiles(canvas: Canvas, viewport: CarMapViewport) {
        val tileSize = 256.0
        val firstX = floor(viewport.tileLeftWorld / tileSize).toInt()
        val lastX = floor(viewport.tileRightWorld / tileSize).toInt()
        val firstY = floor(viewport.tileTopWorld / tileSize).toInt()
        val lastY = floor(viewport.tileBottomWorld / tileSize).toInt()
        var drawnTileCount = 0
        // Tiles are drawn opaque, whatever alpha the previous helper left on the shared paint.
        paint.alpha = 255

        val tileSaved = canvas.save()
        canvas.rotate(
            -viewport.bearingDegrees.toFloat(),
            viewport.area.centerX(),
            viewport.area.centerY(),
        )
        for (tileY in firstY..lastY) {
            for (tileX in firstX..lastX) {
                // Tiles not loaded yet are skipped; the provider's load callback redraws once they
                // arrive.
                val tile = tileProvider.getTile(viewport.zoom, tileX, tileY) ?: continue
                if (tile.isRecycled) continue
                val left = viewport.area.centerX() + (tileX * tileSize - viewport.centerX).toFloat()
                val top = viewport.area.centerY() + (tileY * tileSize - viewport.centerY).toFloat()
                val destination = RectF(left, top, left + tileSize.toFloat(), top + tileSize.toFloat())
                canvas.drawBitmap(tile, null, destination, paint)
                drawnTileCount += 1
            }
        }
        canvas.restoreToCount(tileSaved)
        // If no tile could be drawn, the grid replaces the map, but the route and markers are
        // still drawn on top.
        if (drawnTileCount == 0) {
            drawTileFallback(canvas, viewport.area, if (darkMode || carContext.isDarkMode) Color.WHITE else Color.rgb(20, 31, 28))
        }
    }

    /**
     * Draws grid lines every 96 px from the area's top-left corner plus a fixed message; this is
     * the frame shown whenever no map can be painted.
     */
    private fun drawTileFallback(canvas: Canvas, area: RectF, textColor: Int) {
        paint.style = Paint.Style.FILL
        paint.color = if (darkMode || carContext.isDarkMode) Color.rgb(18, 31, 29) else Color.rgb(229, 237, 229)
        canvas.drawRect(area, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = if (darkMode || carContext.isDarkMode) Color.rgb(45, 69, 63) else Color.rgb(205, 219, 207)
        val gridSize = 96f
        var x = area.left
        while (x <= area.right) {
            canvas.drawLine(x, area.top, x, area.bottom, paint)
            x += gridSize
        }
        var y = area.top
        while (y <= area.bottom) {
            canvas.drawLine(area.left, y, area.right, y, paint)
            y += gridSize
        }
        drawSingleLineText(canvas, "Zemelapis kraunamas...", area.left + 32f, area.centerY(), area.width() - 64f, textSize = 28f, bold = true, color = textColor)
    }

    /**
     * Points with invalid coordinates are dropped first, so their neighbours are joined directly.
     * A segment is drawn only when segmentMightBeVisible accepts it against the view grown by 96
     * px, using whatever stroke the caller set on paint.
     */
    private fun drawRoutePolyline(canvas: Canvas, viewport: CarMapViewport, routePoints: List<GeoPoint>) {
        val cullingArea = viewport.area.expandedCopy(96f)
        var previous: ScreenPoint? = null
        for (geoPoint in routePoints.filter { it.hasValidCoordinates() }) {
            val current = viewport.project(geoPoint)
            previous?.let { start ->
                if (segmentMightBeVisible(start, current, cullingArea)) {
                    canvas.drawLine(start.x, start.y, current.x, current.y, paint)
                }
            }
            previous = current
        }
    }

    /**
     * Draws at most the first 32 POIs as filled dots with a ring; the selected one is larger
     * (16/18 px against 12/14 px) and a lighter amber.
     */
    private fun drawPoiMarkers(canvas: Canvas, viewport: CarMapViewport) {
        if (!poiLayerVisible || routePois.isEmpty()) return
        val cullingArea = viewport.area.expandedCopy(36f)
        val pois = routePois.take(32)

        for (poi in pois) {
            val point = viewport.project(poi.point)
            if (!point.isInside(cullingArea)) continue
            
            val isSelected = selectedPoi?.id == poi.id
            paint.style = Paint.Style.FILL
            paint.color = if (isSelected) Color.rgb(255, 193, 7) else Color.rgb(255, 152, 0)
            canvas.drawCircle(point.x, point.y, if (isSelected) 16f else 12f, paint)
            
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 4f
            paint.color = if (darkMode || carContext.isDarkMode) Color.rgb(30, 30, 30) else Color.WHITE
            canvas.drawCircle(point.x, point.y, if (isSelected) 18f else 14f, paint)
        }
    }

    private fun drawInfoBubble(
        canvas: Canvas,
        snapshot: ActiveRouteExecutionMapSnapshot,
        safeArea: Rect,
        textColor: Int,
    ) {
        // Shown only until infoBubbleVisibleUntilMs; the card width leaves 170 px free at the
        // right of the safe area and stays between 1 and 280 px.
        if (System.currentTimeMillis() > infoBubbleVisibleUntilMs) return

        val rightPadding = 170f
        val bubbleWidth = minOf(280f, (safeArea.width() - rightPadding).coerceAtLeast(1f))
        val bubbleRect = RectF(
            safeArea.left + 84f,
            safeArea.top + 20f,
            safeArea.left + 84f + bubbleWidth,
            safeArea.top + 74f,
        )
        paint.style = Paint.Style.FILL
        paint.color = if (darkMode || carContext.isDarkMode) Color.argb(172, 17, 31, 28) else Color.argb(218, 255, 255, 255)
        canvas.drawRoundRect(bubbleRect, 18f, 18f, paint)
        drawSingleLineText(
            canvas = canvas,
            text = snapshot.title,
            x = bubbleRect.left + 18f,
            baseline = bubbleRect.top + 24f,
            width = bubbleRect.width() - 36f,
            textSize = 17f,
            bold = true,
            color = textColor,
        )
        drawSingleLineText(
            canvas = canvas,
            text = snapshot.activeStageTitle ?: carContext.getString(R.string.car_active_plan),
            x = bubbleRect.left + 18f,
            baseline = bubbleRect.top + 45f,
            width = bubbleRect.width() - 36f,
            textSize = 14f,
            bold = false,
            color = textColor,
        )
    }

    private fun drawIdleStatusBubble(
        canvas: Canvas,
        safeArea: Rect,
        textColor: Int,
        title: String,
        subtitle: String,
    ) {
        // Same layout as the info card but up to 300 px wide and slightly taller, with
        // caller-supplied title and subtitle.
        val rightPadding = 170f
        val bubbleWidth = minOf(300f, (safeArea.width() - rightPadding).coerceAtLeast(1f))
        val bubbleRect = RectF(
            safeArea.left + 84f,
            safeArea.top + 20f,
            safeArea.left + 84f + bubbleWidth,
            safeArea.top + 78f,
        )
        paint.style = Paint.Style.FILL
        paint.color = if (darkMode || carContext.isDarkMode) Color.argb(164, 17, 31, 28) else Color.argb(218, 255, 255, 255)
        canvas.drawRoundRect(bubbleRect, 18f, 18f, paint)
        drawSingleLineText(
            canvas = canvas,
            text = title,
            x = bubbleRect.left + 18f,
            baseline = bubbleRect.top + 25f,
            width = bubbleRect.width() - 36f,
            textSize = 18f,
            bold = true,
            color = textColor,
        )
        drawSingleLineText(
            canvas = canvas,
            text = subtitle,
            x = bubbleRect.left + 18f,
            baseline = bubbleRect.top + 48f,
            width = bubbleRect.width() - 36f,
            textSize = 14f,
            bold = false,
            color = textColor,
        )
    }

    /**
     * Expiry is also checked here, so a selection past its deadline is cleared by the next frame
     * even before hideSelectedPoiRunnable runs. The card sits 24 px from the left and 28 px above
     * the bottom of the safe area, up to 360 px wide.
     */
    private fun drawSelectedPoiBubble(canvas: Canvas, safeArea: Rect, textColor: Int) {
        val poi = selectedPoi ?: return
        if (System.currentTimeMillis() > selectedPoiVisibleUntilMs) {
            selectedPoi = null
            return
        }
        val width = minOf(360f, (safeArea.width() - 96f).coerceAtLeast(1f))
        val height = 92f
        val left = safeArea.left + 24f
        val bottom = safeArea.bottom - 28f
        val bubbleRect = RectF(left, bottom - height, left + width, bottom)
        paint.style = Paint.Style.FILL
        paint.color = if (darkMode || carContext.isDarkMode) Color.argb(218, 17, 31, 28) else Color.argb(224, 255, 255, 255)
        canvas.drawRoundRect(bubbleRect, 14f, 14f, paint)
        drawSingleLineText(canvas, poi.title, bubbleRect.left + 20f, bubbleRect.top + 30f, bubbleRect.width() - 40f, 22f, true, textColor)
        drawSingleLineText(canvas, poi.subtitle, bubbleRect.left + 20f, bubbleRect.top + 58f, bubbleRect.width() - 40f, 17f, false, textColor)
    }

    /**
     * When overlays are hidden, only the host info button's bounds are kept, and nothing is drawn.
     * Otherwise the record and add-POI buttons form a row ending 14 px left of the info button,
     * clamped to 18 px from the left edge and centred on it vertically. Example: an 800 px wide
     * area puts the info button at x 714..786 and the row at 470..578 and 592..700.
     */
    private fun drawActionOverlay(canvas: Canvas, area: RectF) {
        val buttonWidth = 108f
        val buttonHeight = 108f
        val gap = 14f
        val hostInfoButtonBounds = buildHostInfoButtonBounds(area, buttonWidth)
        if (!areOverlaysVisible()) {
            actionOverlayButtons = listOf(CarMapActionOverlayButton(CarMapActionOverlayButtonType.INFO, hostInfoButtonBounds))
            return
        }

        val totalWidth = buttonWidth * 2f + gap
        val leftEdgeWhenAdjacentToRightEdge = hostInfoButtonBounds.left - gap - totalWidth
        val startLeft = leftEdgeWhenAdjacentToRightEdge.coerceAtLeast(area.left + 18f)
        val top = hostInfoButtonBounds.centerY() - buttonHeight / 2f

        val baseButtons = listOf(CarMapActionOverlayButtonType.RECORDING, CarMapActionOverlayButtonType.ADD_POI).mapIndexed { index, type ->
            val rect = RectF(
                startLeft + index * (buttonWidth + gap),
                top,
                startLeft + index * (buttonWidth + gap) + buttonWidth,
                top + buttonHeight,
            )
            drawActionOverlayIcon(canvas, type, rect)
            CarMapActionOverlayButton(type, rect)
        }

        actionOverlayButtons = baseButtons + listOf(CarMapActionOverlayButton(CarMapActionOverlayButtonType.INFO, hostInfoButtonBounds))
    }

    /**
     * A 72 px square 14 px from the right edge, centred half a buttonWidth below the top, so it
     * lines up with the 108 px action buttons.
     */
    private fun buildHostInfoButtonBounds(area: RectF, buttonWidth: Float): RectF {
        val size = 72f
        val right = area.right - 14f
        val left = right - size
        val center = area.top + buttonWidth / 2f
        return RectF(left, center - size / 2f, right, center + size / 2f)
    }

    /**
     * Places a column of controls 34 px from the right, centred vertically but kept at least 124
     * px below the top and, where space allows, 34 px above the bottom. Example: five types need 5
     * * 54 + 4 * 10 = 310 px; on a 480 px area the centred start of 85 is raised to 124.
     */
    private fun drawMapControls(canvas: Canvas, area: RectF) {
        if (!areOverlaysVisible()) {
            overlayButtons = emptyList()
            return
        }
        val buttonSize = 54f
        val gap = 10f
        val toolCount = CarMapOverlayButtonType.values().size
        val totalHeight = toolCount * buttonSize + (toolCount - 1) * gap
        val rightMargin = 34f
        val left = area.right - rightMargin - buttonSize
        val centeredStartTop = area.centerY() - totalHeight / 2f
        val startTop = centeredStartTop.coerceIn(
            area.top + 124f,
            (area.bottom - totalHeight - 34f).coerceAtLeast(area.top + 124f),
        )
        overlayButtons = CarMapOverlayButtonType.values().mapIndexed { index, type ->
            val rect = RectF(left, startTop + index * (buttonSize + gap), left + buttonSize, startTop + index * (buttonSize + gap) + buttonSize)
            // The NORTH button is highlighted while north-up is on.
            drawFloatingCircleButton(canvas, rect, highlighted = type == CarMapOverlayButtonType.NORTH && northUp)
            drawOverlayButtonIcon(canvas, type, rect)
            CarMapOverlayButton(type, rect)
        }
    }

    private fun drawFloatingCircleButton(canvas: Canvas, bounds: RectF, highlighted: Boolean) {
        paint.style = Paint.Style.FILL
        paint.color = when {
            highlighted -> Color.argb(228, 0, 168, 120)
            darkMode || carContext.isDarkMode -> Color.argb(178, 17, 31, 28)
            else -> Color.argb(224, 255, 255, 255)
        }
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f, paint)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.6f
        paint.color = when {
            highlighted -> Color.argb(190, 255, 255, 255)
            darkMode || carContext.isDarkMode -> Color.argb(118, 255, 255, 255)
            else -> Color.argb(72, 20, 31, 28)
        }
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.width() / 2f - 1f, paint)
    }

    /**
     * Each icon is painted twice: a shadow offset by (2, 3) px, then the icon itself. The record
     * icon turns green while recording.
     */
    private fun drawActionOverlayIcon(canvas: Canvas, type: CarMapActionOverlayButtonType, bounds: RectF) {
        val recordingActive = type == CarMapActionOverlayButtonType.RECORDING && actionUiState.recordingActive
        val highlighted = recordingActive
        val iconColor = when {
            highlighted -> Color.rgb(0, 168, 120)
            darkMode || carContext.isDarkMode -> Color.WHITE
            else -> Color.rgb(17, 31, 28)
        }
        val shadowColor = if (darkMode || carContext.isDarkMode) Color.argb(210, 0, 0, 0) else Color.argb(170, 255, 255, 255)
        val cx = bounds.centerX()
        val cy = bounds.centerY()

        drawActionOverlayIconShape(canvas, type, bounds, shadowColor, cx + 2f, cy + 3f, recordingActive = recordingActive, isShadow = true)
        drawActionOverlayIconShape(canvas, type, bounds, iconColor, cx, cy, recordingActive = recordingActive, isShadow = false)
    }

    private fun drawActionOverlayIconShape(
        canvas: Canvas,
        type: CarMapActionOverlayButtonType,
        bounds: RectF,
        color: Int,
        cx: Float,
        cy: Float,
        recordingActive: Boolean,
        isShadow: Boolean,
    ) {
        // Shapes are sized for a base width and scaled to the button: 112 for ADD_POI and 86
        // otherwise, so a 108 px button gives scales of about 0.96 and 1.26. INFO draws nothing
        // here.
        val base = if (type == CarMapActionOverlayButtonType.ADD_POI) 112f else 86f
        val scale = (bounds.width() / base)
        paint.color = color
        paint.strokeWidth = 4.5f * scale
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND

        when (type) {
            CarMapActionOverlayButtonType.INFO -> Unit
            CarMapActionOverlayButtonType.RECORDING -> {
                if (recordingActive) {
                    paint.style = Paint.Style.FILL
                    canvas.drawRoundRect(RectF(cx - 13f * scale, cy - 13f * scale, cx + 13f * scale, cy + 13f * scale), 5f * scale, 5f * scale, paint)
                } else {
                    paint.style = Paint.Style.STROKE
                    canvas.drawCircle(cx, cy, 20f * scale, paint)
                    paint.style = Paint.Style.FILL
                    // The inner dot is red on the icon pass and keeps the shadow colour on the
                    // shadow pass.
                    paint.color = if (color == Color.WHITE || color == Color.rgb(17, 31, 28)) Color.rgb(211, 47, 47) else color
                    canvas.drawCircle(cx, cy, 9f * scale, paint)
                }
            }
            CarMapActionOverlayButtonType.ADD_POI -> {
                paint.style = Paint.Style.FILL
                val pinLeft = cx - 8f * scale
                val top = cy - 27f * scale
                val bottom = cy + 32f * scale
                // Draws a teardrop pin from two mirrored cubic curves meeting at the tip below,
                // with a hole and a plus badge to the upper right; on the shadow pass every part
                // takes the shadow colour.
                val pinPath = Path().apply {
                    moveTo(pinLeft, bottom)
                    cubicTo(pinLeft - 23f * scale, cy + 6f * scale, pinLeft - 22f * scale, top, pinLeft, top)
                    cubicTo(pinLeft + 22f * scale, top, pinLeft + 23f * scale, cy + 6f * scale, pinLeft, bottom)
                    close()
                }
                paint.color = if (isShadow) color else Color.rgb(17, 31, 28)
                canvas.drawPath(pinPath, paint)
                paint.color = if (isShadow) color else Color.WHITE
                canvas.drawCircle(pinLeft, cy - 11f * scale, 8.5f * scale, paint)
                
                paint.style = Paint.Style.FILL
                val plusCx = cx + 12f * scale
                val plusCy = cy - 22f * scale
                paint.color = if (isShadow) color else Color.WHITE
                canvas.drawCircle(plusCx, plusCy, 16.5f * scale, paint)
                paint.color = if (isShadow) color else Color.rgb(17, 31, 28)
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 4.5f * scale
                canvas.drawCircle(plusCx, plusCy, 15.5f * scale, paint)
                canvas.drawLine(plusCx - 7.5f * scale, plusCy, plusCx + 7.5f * scale, plusCy, paint)
                canvas.drawLine(plusCx, plusCy - 7.5f * scale, plusCx, plusCy + 7.5f * scale, paint)
            }
        }
    }

    private fun drawOverlayButtonIcon(canvas: Canvas, type: CarMapOverlayButtonType, bounds: RectF) {
        val iconColor = if (darkMode || carContext.isDarkMode || (type == CarMapOverlayButtonType.NORTH && northUp)) {
            Color.WHITE
        } else {
            Color.rgb(20, 31, 28)
        }
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3.2f
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = iconColor
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        // The glyph radius is 26% of the button, about 14 px for the 54 px buttons.
        val r = bounds.width() * 0.26f
        when (type) {
            CarMapOverlayButtonType.RECENTER -> {
                canvas.drawCircle(cx, cy, r, paint)
                canvas.drawLine(cx, cy - r - 6f, cx, cy - r + 3f, paint)
                canvas.drawLine(cx, cy + r - 3f, cx, cy + r + 6f, paint)
                canvas.drawLine(cx - r - 6f, cy, cx - r + 3f, cy, paint)
                canvas.drawLine(cx + r - 3f, cy, cx + r + 6f, cy, paint)
                paint.style = Paint.Style.FILL
                canvas.drawCircle(cx, cy, 3.5f, paint)
            }
            CarMapOverlayButtonType.NORTH -> {
                drawCenteredSingleLineText(canvas, "N", cx, cy + 8f, bounds.width(), textSize = 22f, bold = true, color = iconColor)
            }
            CarMapOverlayButtonType.ZOOM_IN -> {
                canvas.drawLine(cx - r, cy, cx + r, cy, paint)
                canvas.drawLine(cx, cy - r, cx, cy + r, paint)
            }
            CarMapOverlayButtonType.ZOOM_OUT -> {
                canvas.drawLine(cx - r, cy, cx + r, cy, paint)
            }
            CarMapOverlayButtonType.ROTATE -> {
                // An open arc starting at 140 degrees and sweeping 250, plus a small filled
                // triangle at the upper right.
                val arcRect = bounds.insetCopy(14f, 14f)
                val sweep = 250f
                val startAngle = 140f
                canvas.drawArc(arcRect, startAngle, sweep, false, paint)
                val arrowX = cx + r
                val arrowY = cy - r
                paint.style = Paint.Style.FILL
                val arrowPath = Path().apply {
                    moveTo(arrowX + 5f, arrowY)
                    lineTo(arrowX - 5f, arrowY - 5f)
                    lineTo(arrowX - 3f, arrowY + 6f)
                    close()
                }
                canvas.drawPath(arrowPath, paint)
            }
        }
    }

    /**
     * RECENTER leaves browsing and turns north-up off; NORTH locks the bearing to 0 and keeps
     * browsing; ZOOM_IN and ZOOM_OUT act on the manual viewport; ROTATE's 20-degree step also
     * turns north-up off.
     */
    private fun handleOverlayButton(type: CarMapOverlayButtonType) {
        when (type) {
            CarMapOverlayButtonType.RECENTER -> resumeFollow(resetHeadingMode = true)
            CarMapOverlayButtonType.NORTH -> {
                northUp = true
                manualViewport = manualViewport?.copy(bearingDegrees = 0.0)
                enterBrowseMode()
                draw()
            }
            CarMapOverlayButtonType.ZOOM_IN -> zoomManualBy(1)
            CarMapOverlayButtonType.ZOOM_OUT -> zoomManualBy(-1)
            CarMapOverlayButtonType.ROTATE -> rotateManualBy(20.0)
        }
    }

    /**
     * Actions are delegated to the callbacks; with none set, these taps do nothing.
     */
    private fun handleActionOverlayButton(type: CarMapActionOverlayButtonType) {
        when (type) {
            CarMapActionOverlayButtonType.RECORDING -> {
                actionCallbacks?.onToggleRecording?.invoke()
            }
            CarMapActionOverlayButtonType.ADD_POI -> {
                actionCallbacks?.onAddPoi?.invoke()
            }
            CarMapActionOverlayButtonType.INFO -> {
                actionCallbacks?.onToggleInfo?.invoke()
            }
        }
    }

    private fun areOverlaysVisible(): Boolean = System.currentTimeMillis() <= overlayVisibleUntilMs

    /**
     * Every gesture extends overlay visibility by 10 s and reschedules the hide runnable.
     */
    private fun showOverlaysTemporarily() {
        overlayVisibleUntilMs = System.currentTimeMillis() + 10_000L
        mainHandler.removeCallbacks(hideOverlayRunnable)
        mainHandler.postDelayed(hideOverlayRunnable, 10_000L)
        draw()
    }

    /**
     * Browsing starts from the last painted viewport so the map does not jump. Before any frame
     * exists, it builds a viewport from the route at full surface size; with no route either, it
     * returns null and gestures become no-ops.
     */
    private fun ensureManualViewport(): CarManualMapViewport? {
        manualViewport?.let { return it }
        val viewport = lastViewport ?: snapshot?.let { buildActiveViewport(it.plannedRoutePoints, visibleMapArea()) } ?: return null
        val manual = viewport.toManual()
        manualViewport = manual
        return manual
    }

    /**
     * Changes zoom by delta within 4..17 while keeping the geographic point under the focus, or
     * under the view centre, at the same screen spot. The point is found at the old zoom and
     * projected at the new zoom; the new centre is that position minus the screen offset rotated
     * into world axes. At a limit the call returns before starting the browse timer or a redraw.
     */
    private fun zoomManualBy(delta: Int, focusX: Float? = null, focusY: Float? = null) {
        val manual = ensureManualViewport() ?: return
        val newZoom = (manual.zoom + delta).coerceIn(4, 17)
        if (newZoom == manual.zoom) return
        val oldViewport = manual.toViewport(visibleMapArea())
        val screenX = focusX ?: oldViewport.area.centerX()
        val screenY = focusY ?: oldViewport.area.centerY()
        val focusedGeoPoint = oldViewport.screenToGeo(screenX, screenY)
        val newFocusWorld = focusedGeoPoint.toWorldPixel(newZoom)
        val rotatedOldOffset = rotateScreenDeltaToWorld(
            dx = screenX - oldViewport.area.centerX(),
            dy = screenY - oldViewport.area.centerY(),
            bearingDegrees = manual.bearingDegrees,
        )
        manualViewport = manual.copy(
            zoom = newZoom,
            centerX = newFocusWorld.x - rotatedOldOffset.x,
            centerY = newFocusWorld.y - rotatedOldOffset.y,
        )
        enterBrowseMode()
        draw()
    }

    /**
     * Rotation keeps the bearing normalised and takes the map out of north-up.
     */
    private fun rotateManualBy(deltaDegrees: Double) {
        val manual = ensureManualViewport() ?: return
        northUp = false
        manualViewport = manual.copy(bearingDegrees = normalizeBearingDegrees(manual.bearingDegrees + deltaDegrees))
        enterBrowseMode()
        draw()
    }

    /**
     * Turns a pinch whose focus circles the map centre into rotation. A focus within 84 px of the
     * centre is ignored and resets tracking. Otherwise the angle change since the previous event
     * is applied if that event was at most 450 ms ago and the change is between 2.5 and 35
     * degrees. Example: 10 then 20 degrees rotates by 10; a jump of 40 is ignored but still
     * becomes the new reference.
     */
    private fun maybeRotateFromScaleFocus(focusX: Float, focusY: Float) {
        val area = visibleMapArea()
        val dx = focusX - area.centerX()
        val dy = focusY - area.centerY()
        val distance = hypot(dx.toDouble(), dy.toDouble())
        if (distance < 84.0) {
            lastScaleFocusAngleDegrees = null
            return
        }
        val now = System.currentTimeMillis()
        val angle = atan2(dy.toDouble(), dx.toDouble()) * 180.0 / PI
        val previousAngle = lastScaleFocusAngleDegrees?.takeIf { now - lastScaleAtMs <= 450L }
        if (previousAngle != null) {
            val delta = normalizeAngleDeltaDegrees(angle - previousAngle)
            if (abs(delta) in 2.5..35.0) {
                val manual = ensureManualViewport() ?: return
                northUp = false
                manualViewport = manual.copy(bearingDegrees = normalizeBearingDegrees(manual.bearingDegrees + delta))
                enterBrowseMode()
                draw()
            }
        }
        lastScaleFocusAngleDegrees = angle
        lastScaleAtMs = now
    }

    /**
     * Restarts the 12 s inactivity timer, after which resumeFollow drops the manual viewport.
     */
    private fun enterBrowseMode() {
        mainHandler.removeCallbacks(resumeFollowRunnable)
        mainHandler.postDelayed(resumeFollowRunnable, 12_000L)
    }

    private fun maybeResumeFollow() {
        if (manualViewport == null) return
        // Browsing ends only after inactivity, via resumeFollowRunnable.
    }

    /**
     * Returns to follow mode, so the next frame rebuilds the viewport from the route or location.
     * northUp is cleared only for the RECENTER button; the timer path keeps it.
     */
    private fun resumeFollow(resetHeadingMode: Boolean = false) {
        manualViewport = null
        selectedPoi = null
        scaleAccumulator = 1f
        lastScaleFocusAngleDegrees = null
        mainHandler.removeCallbacks(resumeFollowRunnable)
        if (resetHeadingMode) {
            northUp = false
        }
        draw()
    }

    /**
     * Uses the full surface size, ignoring visibleArea and clamped to 1x1, which matches
     * contentArea in drawContent, so gesture math uses the same geometry as the painted frames.
     */
    private fun visibleMapArea(): RectF {
        val container = surfaceContainer
        return RectF(
            0f,
            0f,
            (container?.width ?: 1).coerceAtLeast(1).toFloat(),
            (container?.height ?: 1).coerceAtLeast(1).toFloat(),
        )
    }

    private fun drawSingleLineText(
        canvas: Canvas,
        text: String,
        x: Float,
        baseline: Float,
        width: Float,
        textSize: Float,
        bold: Boolean,
        color: Int,
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = textSize
        paint.isFakeBoldText = bold
        // Blank text is replaced with the app name before it is fitted to the width.
        val normalised = text.trim().ifBlank { carContext.getString(R.string.app_name) }
        val clipped = fitTextToWidth(normalised, width)
        canvas.drawText(clipped, x, baseline, paint)
        // Fake bold is reset because paint is shared with every other helper.
        paint.isFakeBoldText = false
    }

    private fun drawCenteredSingleLineText(
        canvas: Canvas,
        text: String,
        centerX: Float,
        baseline: Float,
        width: Float,
        textSize: Float,
        bold: Boolean,
        color: Int,
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textSize = textSize
        paint.isFakeBoldText = bold
        val clipped = fitTextToWidth(text.trim(), width)
        val textWidth = paint.measureText(clipped)
        canvas.drawText(clipped, centerX - textWidth / 2f, baseline, paint)
        paint.isFakeBoldText = false
    }

    /**
     * Removes characters from the end until the prefix plus three dots fits. Example: if "Museum"
     * is too wide but "Mus..." fits, "Mus..." is returned. When not one character fits, the dots
     * alone are returned even if they overflow; a width of 0 or less gives an empty string.
     */
    private fun fitTextToWidth(text: String, width: Float): String {
        if (width <= 0f) return ""
        if (paint.measureText(text) <= width) return text
        val ellipsis = "..."
        var end = text.length
        while (end > 0 && paint.measureText(text.take(end) + ellipsis) > width) {
            end--
        }
        return if (end <= 0) ellipsis else text.take(end) + ellipsis
    }

    private fun drawMapAttribution(canvas: Canvas, area: RectF) {
        paint.style = Paint.Style.FILL
        paint.color = if (darkMode || carContext.isDarkMode) Color.argb(190, 255, 255, 255) else Color.argb(190, 20, 31, 28)
        paint.textSize = 18f
        paint.isFakeBoldText = false
        // Draws the attribution from the tile provider 18 px in from the bottom-left of the safe
        // area, inside the map clip.
        canvas.drawText(tileProvider.attribution(), area.left + 18f, area.bottom - 18f, paint)
    }

    /**
     * The label is drawn in the dot's colour, above and to the right of it.
     */
    private fun drawEndpoint(canvas: Canvas, point: ScreenPoint, color: Int, label: String) {
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawCircle(point.x, point.y, 12f, paint)
        paint.textSize = 20f
        canvas.drawText(label, point.x + 16f, point.y - 10f, paint)
    }

    /**
     * Draws a blue 16 px dot with a white 20 px ring. In the route branch, POI markers are drawn
     * over it; in the idle branch, it is drawn over them.
     */
    private fun drawCurrentLocation(canvas: Canvas, point: ScreenPoint) {
        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(25, 118, 210)
        canvas.drawCircle(point.x, point.y, 16f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 4f
        paint.color = Color.WHITE
        canvas.drawCircle(point.x, point.y, 20f, paint)
    }

}
