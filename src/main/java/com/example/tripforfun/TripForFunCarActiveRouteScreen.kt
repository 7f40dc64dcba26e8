/*
 * Runs the Android Auto screen that draws the active trip route on a custom map surface and tells
 * the host when navigation starts and ends. It also lets the driver toggle trip recording, add a
 * quick POI and open or hide an info pane. Each template build reloads the persisted execution and
 * turns it into a map snapshot, which counts as an active route only with at least two points. The
 * snapshot goes to the renderer, which drives navigation state and POI loading, and the car API
 * level picks the template. Background POI results are posted back to the main handler. Lifecycle
 * start and stop open and close the refresh loop, location updates and navigation state.
 */
package com.example.tripforfun

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.annotations.ExperimentalCarApi
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Header
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.MapController
import androidx.car.app.navigation.model.MapTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.PanModeListener
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Handler callbacks, lifecycle events, the navigation callback (main executor) and coroutines
 * (Main.immediate) all run on the main thread, so the plain var fields below are changed without
 * locking; location access is checked at runtime and a SecurityException is caught.
 */
@Suppress("DEPRECATION")
@SuppressLint("MissingPermission")
internal class TripForFunCarActiveRouteScreen(
    carContext: CarContext
) : Screen(carContext) {
    /**
     * Resolves string resources, with optional format arguments, through carContext for every
     * label and message on this screen.
     */
    private fun carString(resId: Int, vararg args: Any): String = carContext.getString(resId, *args)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val executionPersistence = TripArchitectExecutionPersistence(carContext.applicationContext)
    private val recordingController = TripRecordingQuickController(carContext.applicationContext)
    /**
     * Either POI data source may be null; the refresh methods then return without searching.
     */
    private val corridorPoiDataSource = createTripForFunServerRouteCorridorPOIDiscoveryDataSource()
    private val nearbyPoiDataSource = createTripForFunServerPOIDiscoveryDataSource()
    /**
     * A lambda, so the content language tag is read again for every request instead of being fixed
     * when the screen is built.
     */
    private val contentLocaleProvider = { currentAppServerContentLanguageTag(carContext.applicationContext) }
    private val renderer = TripForFunCarRouteSurfaceRenderer(carContext)
    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(carContext.applicationContext)
    private val navigationManager = carContext.getCarService(NavigationManager::class.java)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; Main.immediate
     * runs launched code at once when already on the main thread; the scope is cancelled in
     * onDestroy.
     */
    private val screenScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Tracks whether navigationStarted() was sent to the host, so navigationEnded() is sent once
     * per start and never without one.
     */
    private var navigationStarted = false
    /**
     * Placeholder with no trip and zero POIs until the first refreshRecordingSnapshot completes.
     */
    private var recordingSnapshot = TripRecordingQuickSnapshot(
        activeTripTitle = null,
        activeTripId = null,
        poiCount = 0
    )
    /**
     * Last status text for the driver, shown as an extra pane row; it stays until another action
     * replaces it.
     */
    private var carMessage: String? = null
    private var infoPaneVisible: Boolean = false
    /**
     * Keeps more than one auto-hide timer from being posted; any code that removes the runnable
     * must reset it, or scheduleInfoPaneAutoHide would never post again.
     */
    private var infoPaneAutoHideScheduled: Boolean = false
    private var latestLocation: GeoPoint? = null
    private var locationCallback: LocationCallback? = null
    /**
     * Position in the planned route points for the host's simulated drive; reset to 0 each time
     * auto-drive is enabled.
     */
    private var autoDriveIndex: Int = 0
    /**
     * Corridor and nearby searches share these two keys: the first names the POI set on the map,
     * the second the search in flight; a result is applied only while its key is still the loading
     * key, so a newer search overrides an older one.
     */
    private var loadedPoiRouteKey: String? = null
    private var loadingPoiRouteKey: String? = null
    /**
     * Holds "category:problemCode" keys already sent by reportOnce.
     */
    private val reportedDiagnostics = mutableSetOf<String>()

    /**
     * Every AUTO_REFRESH_INTERVAL_MS (5 s) reloads the recording state and asks for a new
     * template, then reposts itself; it runs until onStop removes it.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            refreshRecordingSnapshot()
            invalidate()
            mainHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS)
        }
    }

    // Moves the current-location marker along the planned route, one point per step, while the host auto-drives.
    private val autoDriveRunnable = object : Runnable {
        override fun run() {
            // Reloads the execution on every step, so once the plan is cleared the next tick finds
            // no points and ends the loop without reposting.
            val snapshot = executionPersistence.load()?.toActiveRouteExecutionMapSnapshot()
            val points = snapshot?.plannedRoutePoints.orEmpty()
            if (points.isEmpty()) return
            // coerceIn keeps the index valid if a shorter route was loaded since the last step.
            renderer.updateCurrentLocation(points[autoDriveIndex.coerceIn(points.indices)])
            // Advances without passing the last index and reposts only while below it; with 3
            // points the ticks show points 0 and 1, the index becomes 2 and no further step is
            // posted; a one-point route shows point 0 and stops.
            autoDriveIndex = (autoDriveIndex + 1).coerceAtMost(points.lastIndex)
            if (autoDriveIndex < points.lastIndex) {
                mainHandler.postDelayed(this, AUTO_DRIVE_STEP_MS)
            }
        }
    }

    /**
     * Clears the scheduled flag first, so a later show can arm a new timer, and only invalidates
     * if the pane is still open.
     */
    private val autoHideInfoPaneRunnable = Runnable {
        infoPaneAutoHideScheduled = false
        if (infoPaneVisible) {
            infoPaneVisible = false
            invalidate()
        }
    }

    init {
        // Render failures pass through reportOnce, so a failure that repeats every frame is
        // reported once per category and problem code.
        renderer.setDiagnosticsReporter { category, throwable ->
            reportOnce(category, "Android Auto map render failure.", throwable)
        }
        // Buttons drawn on the map surface call the same handlers as the template actions, so both
        // paths share one behaviour.
        renderer.setActionCallbacks(
            CarMapActionCallbacks(
                onToggleRecording = ::toggleRecordingFromCar,
                onAddPoi = ::addPoiFromCar,
                onToggleInfo = ::toggleInfoPaneFromCar
            )
        )

        // The renderer receives the drawing surface from the host; onDestroy sets this back to
        // null.
        carContext.getCarService(AppManager::class.java).setSurfaceCallback(renderer)
        // Uses the main executor so these callbacks can change the screen fields directly.
        navigationManager.setNavigationManagerCallback(
            ContextCompat.getMainExecutor(carContext),
            object : NavigationManagerCallback {
                // Host asked to stop: drop the persisted execution, end navigation, switch POIs to
                // a nearby search and redraw.
                override fun onStopNavigation() {
                    executionPersistence.clear()
                    infoPaneVisible = false
                    stopNavigationState()
                    refreshRoutePois(null)
                    invalidate()
                }

                // Restarts the simulated drive at the first point; removing the runnable first
                // keeps two drive loops from running at once.
                override fun onAutoDriveEnabled() {
                    autoDriveIndex = 0
                    mainHandler.removeCallbacks(autoDriveRunnable)
                    mainHandler.post(autoDriveRunnable)
                }
            }
        )

        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                // Loads the recording state, starts the refresh loop at once (post, not
                // postDelayed) and begins location updates.
                override fun onStart(owner: LifecycleOwner) {
                    refreshRecordingSnapshot()
                    mainHandler.post(refreshRunnable)
                    startLocationUpdates()
                }

                // Cancels every timer and resets the auto-hide flag, because its runnable is
                // removed here.
                override fun onStop(owner: LifecycleOwner) {
                    mainHandler.removeCallbacks(refreshRunnable)
                    mainHandler.removeCallbacks(autoDriveRunnable)
                    mainHandler.removeCallbacks(autoHideInfoPaneRunnable)
                    infoPaneAutoHideScheduled = false
                    stopLocationUpdates()
                    // Ends navigation with the host while the screen is stopped; the next template
                    // build with a route calls navigationStarted() again.
                    stopNavigationState()
                }

                // Releases host callbacks, the renderer and the surface, then cancels all running
                // coroutines.
                override fun onDestroy(owner: LifecycleOwner) {
                    navigationManager.clearNavigationManagerCallback()
                    renderer.shutdown()
                    carContext.getCarService(AppManager::class.java).setSurfaceCallback(null)
                    screenScope.cancel()
                }
            }
        )
    }

    /**
     * Any exception while building is reported once per category and problem code, and a static
     * error pane is returned, so the host always gets a template.
     */
    override fun onGetTemplate(): Template =
        runCatching { buildTemplate() }
            .getOrElse { throwable ->
                reportOnce(
                    category = "android_auto_template_error",
                    message = "Android Auto template creation failed.",
                    throwable = throwable
                )
                buildSafeErrorTemplate()
            }

    /**
     * A persisted execution with fewer than two route points is handled exactly like having no
     * route.
     */
    private fun buildTemplate(): Template {
        val snapshot = executionPersistence.load()?.toActiveRouteExecutionMapSnapshot()
            ?.takeIf { it.plannedRoutePoints.size >= 2 }
        // Updates the renderer before any branching so the surface always matches the template; a
        // null snapshot clears the drawn route.
        renderer.updateSnapshot(snapshot, carContext.isDarkMode)

        // No route: cancel any pending auto-hide and end navigation if it was started.
        if (snapshot == null) {
            mainHandler.removeCallbacks(autoHideInfoPaneRunnable)
            infoPaneAutoHideScheduled = false
            stopNavigationState()
        } else if (!navigationStarted) {
            navigationManager.navigationStarted()
            navigationStarted = true
            infoPaneVisible = false
        }
        renderer.updateActionUiState(
            recordingActive = recordingSnapshot.isTracking,
            hasActiveRoute = snapshot != null,
            infoPaneVisible = infoPaneVisible
        )
        // Called on every build; the route-key check inside keeps repeated invalidations from
        // fetching again.
        refreshRoutePois(snapshot)
        scheduleInfoPaneAutoHide(snapshot)

        // Pane open on API 5 or higher gives a MapTemplate with the status pane; otherwise any API
        // 2 or higher gives the full-map NavigationTemplate, with or without a route; below 2 a
        // PaneTemplate. Example: API 4 with the pane open falls through to the NavigationTemplate,
        // so the pane isn't shown.
        return when {
            infoPaneVisible && carContext.carAppApiLevel >= MIN_MAP_TEMPLATE_API_LEVEL -> buildMapTemplate(snapshot)
            snapshot != null && carContext.carAppApiLevel >= MIN_NAVIGATION_TEMPLATE_API_LEVEL -> buildFullMapNavigationTemplate()
            carContext.carAppApiLevel >= MIN_NAVIGATION_TEMPLATE_API_LEVEL -> buildFullMapNavigationTemplate()
            else -> {
                // The unsupported-map warning is sent only when there is a route to show, and once
                // per screen instance.
                if (snapshot != null) {
                    reportOnce(
                        category = "android_auto_map_api_unsupported",
                        message = "Android Auto host does not support map templates.",
                        severity = "warning"
                    )
                }
                buildFallbackTemplate(snapshot)
            }
        }
    }

    /**
     * Overlays the status pane on the map and attaches the pan listener through a map controller.
     */
    @Suppress("DEPRECATION")
    @OptIn(ExperimentalCarApi::class)
    private fun buildMapTemplate(snapshot: ActiveRouteExecutionMapSnapshot?): MapTemplate =
        MapTemplate.Builder()
            .setPane(buildStatusPane(snapshot = snapshot, compact = snapshot != null && !infoPaneVisible))
            .setMapController(buildMapController(snapshot))
            .build()

    /**
     * NavigationTemplate needs an action strip, so a single info toggle is added; the transparent
     * background leaves the renderer's surface in view.
     */
    @OptIn(ExperimentalCarApi::class)
    private fun buildFullMapNavigationTemplate(): NavigationTemplate =
        NavigationTemplate.Builder()
            .setActionStrip(buildHiddenRequiredNavigationActionStrip())
            .setBackgroundColor(CarColor.createCustom(Color.TRANSPARENT, Color.TRANSPARENT))
            .setPanModeListener(buildPanModeListener())
            .build()

    /**
     * The controller carries only the pan listener.
     */
    @OptIn(ExperimentalCarApi::class)
    private fun buildMapController(snapshot: ActiveRouteExecutionMapSnapshot?): MapController =
        MapController.Builder()
            .setPanModeListener(buildPanModeListener())
            .build()

    /**
     * One white-tinted button whose icon is fullscreen while the info pane is open and info
     * otherwise; it toggles the pane.
     */
    private fun buildHiddenRequiredNavigationActionStrip(): ActionStrip =
        ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setIcon(
                        carIcon(
                            if (infoPaneVisible) R.drawable.ic_car_fullscreen else R.drawable.ic_car_info,
                            CarColor.createCustom(Color.WHITE, Color.WHITE)
                        )
                    )
                    .setOnClickListener { toggleInfoPaneFromCar() }
                    .build()
            )
            .build()

    /**
     * Passes host pan mode to the renderer and asks for a new template so the screen reflects it.
     */
    private fun buildPanModeListener(): PanModeListener =
        PanModeListener { isInPanMode ->
            renderer.updatePanMode(isInPanMode)
            invalidate()
        }

    /**
     * Used below API level 2: status pane, app name header and the action strip built by
     * buildActionStrip.
     */
    private fun buildFallbackTemplate(snapshot: ActiveRouteExecutionMapSnapshot?): PaneTemplate =
        PaneTemplate.Builder(buildStatusPane(snapshot))
            .setHeader(
                Header.Builder()
                    .setTitle(carString(R.string.app_name))
                    .build()
            )
            .setActionStrip(buildActionStrip(snapshot))
            .build()

    /**
     * Built only from string resources, with no snapshot or renderer state, for use after
     * buildTemplate throws.
     */
    private fun buildSafeErrorTemplate(): PaneTemplate =
        PaneTemplate.Builder(
            Pane.Builder()
                .addRow(
                    Row.Builder()
                        .setTitle(carString(R.string.car_error_title))
                        .addText(carString(R.string.car_error_sent))
                        .build()
                )
                .build()
        )
            .setHeader(
                Header.Builder()
                    .setTitle(carString(R.string.app_name))
                    .build()
            )
            .build()

    /**
     * Rows in full mode: plan title and stage, route distance and point count, recording state,
     * then the status message if set; the actions come last and only while the info pane is open.
     */
    private fun buildStatusPane(
        snapshot: ActiveRouteExecutionMapSnapshot?,
        compact: Boolean = false
    ): Pane {
        val pane = Pane.Builder()
        if (snapshot == null) {
            pane.addRow(
                Row.Builder()
                    .setTitle(carString(R.string.car_plan_not_found_title))
                    .addText(carString(R.string.car_plan_not_found_body))
                    .build()
            )
        } else {
            // Distance is summed over the planned route points and shown formatted by
            // formatCarDistance.
            val distanceMeters = MapProcessing.totalDistance(snapshot.plannedRoutePoints)
            // Compact mode shows one row with title and distance and returns early, skipping
            // recording, message and actions.
            if (compact) {
                pane.addRow(
                    Row.Builder()
                        .setTitle(snapshot.title)
                        .addText(carString(R.string.car_hidden_menu, formatCarDistance(distanceMeters)))
                        .build()
                )
                return pane.build()
            }
            pane.addRow(
                Row.Builder()
                    .setTitle(snapshot.title)
                    .addText(snapshot.activeStageTitle ?: carString(R.string.car_active_plan))
                    .build()
            )
            pane.addRow(
                Row.Builder()
                    .setTitle(carString(R.string.car_route_title))
                    .addText(
                        carString(
                            R.string.car_route_points,
                            formatCarDistance(distanceMeters),
                            snapshot.plannedRoutePoints.size
                        )
                    )
                    .build()
            )
        }
        // The recording row is always present in full mode; without an active trip title it shows
        // a hint instead of the trip summary.
        pane.addRow(
            Row.Builder()
                .setTitle(
                    if (recordingSnapshot.isTracking) {
                        carString(R.string.car_recording_running)
                    } else {
                        carString(R.string.car_recording_stopped)
                    }
                )
                .addText(
                    recordingSnapshot.activeTripTitle?.let { title ->
                        carString(
                            R.string.car_recording_summary,
                            title,
                            recordingSnapshot.poiCount
                        )
                    } ?: carString(R.string.car_recording_hint)
                )
                .build()
        )
        carMessage?.let { message ->
            pane.addRow(
                Row.Builder()
                    .setTitle(carString(R.string.car_status_title))
                    .addText(message)
                    .build()
            )
        }
        // With a route the pane offers stopping the plan; without one, resuming the last plan if
        // one with two or more points exists; a full-screen action is always added.
        if (infoPaneVisible) {
            if (snapshot != null) {
                pane.addAction(
                    Action.Builder()
                        .setTitle(carString(R.string.car_stop_plan))
                        .setOnClickListener {
                            // Same steps as the host stop and the strip's stop button, plus a
                            // confirmation message for the driver.
                            executionPersistence.clear()
                            infoPaneVisible = false
                            stopNavigationState()
                            carMessage = carString(R.string.car_plan_stopped)
                            refreshRoutePois(null)
                            invalidate()
                        }
                        .build()
                )
            } else if (hasLastExecution()) {
                pane.addAction(
                    Action.Builder()
                        .setTitle(carString(R.string.car_resume_last))
                        .setOnClickListener { resumeLastExecutionFromCar() }
                        .build()
                )
            }
            pane.addAction(
                Action.Builder()
                    .setTitle(carString(R.string.car_full_screen))
                    .setOnClickListener {
                        // Closes the pane and cancels its timer, resetting the flag so a later
                        // open can schedule again.
                        infoPaneVisible = false
                        infoPaneAutoHideScheduled = false
                        mainHandler.removeCallbacks(autoHideInfoPaneRunnable)
                        invalidate()
                    }
                    .build()
            )
        }
        return pane.build()
    }

    /**
     * Always has record/stop and add-POI actions, then either refresh (no route) or info toggle
     * plus stop plan (route), so 3 or 4 actions in total.
     */
    private fun buildActionStrip(snapshot: ActiveRouteExecutionMapSnapshot?): ActionStrip {
        val strip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setIcon(carIcon(if (recordingSnapshot.isTracking) R.drawable.ic_car_stop else R.drawable.ic_car_record))
                    .setTitle(
                        if (recordingSnapshot.isTracking) {
                            carString(R.string.car_stop_recording)
                        } else {
                            carString(R.string.car_start_recording)
                        }
                    )
                    .setOnClickListener { toggleRecordingFromCar() }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(carIcon(R.drawable.ic_car_poi))
                    .setTitle(carString(R.string.car_add_poi))
                    .setOnClickListener { addPoiFromCar() }
                    .build()
            )

        if (snapshot == null) {
            strip.addAction(
                Action.Builder()
                    .setIcon(carIcon(R.drawable.ic_car_refresh))
                    .setTitle(carString(R.string.car_refresh))
                    .setOnClickListener {
                        // Reloads recording state asynchronously; the coroutine invalidates again
                        // once it finishes.
                        refreshRecordingSnapshot()
                        invalidate()
                    }
                    .build()
            )
        } else {
            strip.addAction(
                Action.Builder()
                    .setIcon(carIcon(if (infoPaneVisible) R.drawable.ic_car_fullscreen else R.drawable.ic_car_info))
                    .setTitle(if (infoPaneVisible) carString(R.string.car_full_map) else carString(R.string.car_trip_info))
                    .setOnClickListener {
                        // Flips the pane, cancels the old timer and re-arms it;
                        // scheduleInfoPaneAutoHide only posts if the pane is now open.
                        infoPaneVisible = !infoPaneVisible
                        infoPaneAutoHideScheduled = false
                        mainHandler.removeCallbacks(autoHideInfoPaneRunnable)
                        scheduleInfoPaneAutoHide(snapshot)
                        invalidate()
                    }
                    .build()
            )
            strip.addAction(
                Action.Builder()
                    .setIcon(carIcon(R.drawable.ic_car_stop_plan))
                    .setTitle(carString(R.string.car_stop_plan))
                    .setOnClickListener {
                        executionPersistence.clear()
                        infoPaneVisible = false
                        stopNavigationState()
                        carMessage = carString(R.string.car_plan_stopped)
                        refreshRoutePois(null)
                        invalidate()
                    }
                    .build()
            )
        }
        return strip.build()
    }

    /**
     * Builds an icon from a drawable resource and tints it only when a tint is given.
     */
    private fun carIcon(drawableResId: Int, tint: CarColor? = null): CarIcon =
        CarIcon.Builder(IconCompat.createWithResource(carContext, drawableResId))
            .apply {
                if (tint != null) {
                    setTint(tint)
                }
            }
            .build()

    /**
     * Without fine location permission no updates are requested and the marker only moves by
     * auto-drive.
     */
    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        // Makes the method idempotent, so repeated onStart calls don't register a second callback.
        if (locationCallback != null) return
        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val location = result.lastLocation ?: return
                updateLatestLocation(location.latitude, location.longitude)
            }
        }
        locationCallback = callback
        // High accuracy at a 1 s interval, as fast as 500 ms, batched at most 1 s, with no
        // distance filter, so the marker moves even when the car is parked.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(500L)
            .setMaxUpdateDelayMillis(1_000L)
            .setMinUpdateDistanceMeters(0f)
            .build()
        try {
            // Results arrive on the main looper, so updateLatestLocation may touch screen fields
            // directly.
            fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
            // Seeds the marker with the last known fix so it shows before the first new update.
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                if (location != null) {
                    updateLatestLocation(location.latitude, location.longitude)
                }
            }
        } catch (securityException: SecurityException) {
            // Clears the callback so a later onStart tries again, and reports the denial once as a
            // warning.
            locationCallback = null
            reportOnce(
                category = "android_auto_location_updates_denied",
                message = "Android Auto location updates denied.",
                throwable = securityException,
                severity = "warning"
            )
        }
    }

    /**
     * Stamps the fix with wall-clock time, drops invalid coordinates, moves the marker, and while
     * no route is active starts a nearby POI search, which skips itself when the search key has
     * not changed.
     */
    private fun updateLatestLocation(latitude: Double, longitude: Double) {
        val location = GeoPoint(
            lat = latitude,
            lon = longitude,
            timestamp = System.currentTimeMillis()
        )
        if (!location.hasValidCoordinates()) return
        latestLocation = location
        renderer.updateCurrentLocation(location)
        val snapshot = executionPersistence.load()?.toActiveRouteExecutionMapSnapshot()
            ?.takeIf { it.plannedRoutePoints.size >= 2 }
        if (snapshot == null) {
            refreshRoutePois(null)
        }
    }

    /**
     * Unregisters the callback if one exists; nulling it lets startLocationUpdates register again.
     */
    private fun stopLocationUpdates() {
        locationCallback?.let { callback ->
            fusedLocationClient.removeLocationUpdates(callback)
        }
        locationCallback = null
    }

    /**
     * Always clears the drawn route, but calls navigationEnded() only after a matching
     * navigationStarted().
     */
    private fun stopNavigationState() {
        renderer.updateSnapshot(null, carContext.isDarkMode)
        if (navigationStarted) {
            navigationManager.navigationEnded()
            navigationStarted = false
        }
    }

    /**
     * Arms the 8 s hide timer only with a route, an open pane and no timer pending; e.g. a pane
     * opened at t=0 closes at t=8 s unless toggled earlier, which re-arms it.
     */
    private fun scheduleInfoPaneAutoHide(snapshot: ActiveRouteExecutionMapSnapshot?) {
        if (snapshot == null || !infoPaneVisible || infoPaneAutoHideScheduled) return
        infoPaneAutoHideScheduled = true
        mainHandler.postDelayed(autoHideInfoPaneRunnable, INFO_PANE_AUTO_HIDE_MS)
    }

    /**
     * No route means a nearby search. Otherwise the key is marked in flight before launch, so
     * calls made during the request don't start duplicates. On failure the loaded key stays as it
     * was, so the same route can be tried again and the POIs already drawn remain.
     */
    private fun refreshRoutePois(snapshot: ActiveRouteExecutionMapSnapshot?) {
        if (snapshot == null) {
            refreshNearbyPois()
            return
        }
        val routeKey = snapshot.carRouteKey()
        if (routeKey == loadedPoiRouteKey || routeKey == loadingPoiRouteKey) return
        val dataSource = corridorPoiDataSource ?: return
        loadingPoiRouteKey = routeKey
        screenScope.launch(Dispatchers.IO) {
            val request = RouteCorridorPOIDiscoveryRequestDto(
                routeGeometry = snapshot.plannedRoutePoints.toRouteGeometryBundleDto(),
                corridorWidthMeters = ANDROID_AUTO_POI_CORRIDOR_WIDTH_METERS,
                categories = listOf("all"),
                limit = ANDROID_AUTO_POI_LIMIT,
                locale = contentLocaleProvider()
            )
            when (
                val result = dataSource.searchPoisAlongRoute(
                    request = request,
                    clientRequestId = "android-auto-pois-${System.currentTimeMillis()}"
                )
            ) {
                is TripForFunApiResult.Success -> {
                    // Drops items that toCarMapPoi can't convert and caps the rest at
                    // ANDROID_AUTO_POI_LIMIT (32).
                    val corridorPois = result.data.items
                        .mapNotNull { poi -> poi.toCarMapPoi() }
                        .take(ANDROID_AUTO_POI_LIMIT)
                    mainHandler.post {
                        // Applies the result only if no newer route or nearby search has taken
                        // over the loading key.
                        if (loadingPoiRouteKey == routeKey) {
                            loadedPoiRouteKey = routeKey
                            loadingPoiRouteKey = null
                            renderer.updatePois(corridorPois)
                            invalidate()
                        }
                    }
                }
                is TripForFunApiResult.Failure -> {
                    mainHandler.post {
                        if (loadingPoiRouteKey == routeKey) {
                            loadingPoiRouteKey = null
                        }
                        // Failures are reported once per category and problem code, and the
                        // stale-key check happens first.
                        reportOnce(
                            category = "android_auto_corridor_pois_failed",
                            message = "Android Auto route POI discovery failed.",
                            throwable = TripForFunApiException(result.error),
                            severity = "warning"
                        )
                    }
                }
            }
        }
    }

    /**
     * Without a valid location, POIs are cleared only when nothing is loaded or loading, so route
     * POIs or a pending search are not wiped.
     */
    private fun refreshNearbyPois() {
        val location = latestLocation
            ?.takeIf { it.hasValidCoordinates() }
            ?: run {
                if (loadedPoiRouteKey == null && loadingPoiRouteKey == null) {
                    renderer.updatePois(emptyList())
                }
                return
            }
        // A key is taken from the fix; a new search runs only when it differs from both the loaded
        // and the in-flight key, which route searches also use.
        val searchKey = location.nearbyPoiSearchKey()
        if (searchKey == loadedPoiRouteKey || searchKey == loadingPoiRouteKey) return
        val dataSource = nearbyPoiDataSource ?: return
        loadingPoiRouteKey = searchKey
        screenScope.launch(Dispatchers.IO) {
            // Searches within ANDROID_AUTO_NEARBY_POI_RADIUS_METERS (10 km) of the fix, limited to
            // 32 items, in the current content language.
            val request = POIDiscoveryRequestDto(
                clientRequestId = "android-auto-nearby-pois-${System.currentTimeMillis()}",
                center = location,
                radiusMeters = ANDROID_AUTO_NEARBY_POI_RADIUS_METERS,
                categories = listOf("all"),
                limit = ANDROID_AUTO_POI_LIMIT,
                locale = contentLocaleProvider()
            )
            when (val result = dataSource.searchPois(request)) {
                is TripForFunApiResult.Success -> {
                    val nearbyPois = result.data.items
                        .mapNotNull { poi -> poi.toCarMapPoi() }
                        .take(ANDROID_AUTO_POI_LIMIT)
                    mainHandler.post {
                        if (loadingPoiRouteKey == searchKey) {
                            loadedPoiRouteKey = searchKey
                            loadingPoiRouteKey = null
                            renderer.updatePois(nearbyPois)
                            invalidate()
                        }
                    }
                }
                is TripForFunApiResult.Failure -> {
                    mainHandler.post {
                        if (loadingPoiRouteKey == searchKey) {
                            loadingPoiRouteKey = null
                        }
                        reportOnce(
                            category = "android_auto_nearby_pois_failed",
                            message = "Android Auto nearby POI discovery failed.",
                            throwable = TripForFunApiException(result.error),
                            severity = "warning"
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches the recording state in the main scope, stores it and asks for a new template; the
     * refresh loop, onStart and the refresh action call it.
     */
    private fun refreshRecordingSnapshot() {
        screenScope.launch {
            recordingSnapshot = recordingController.snapshot()
            invalidate()
        }
    }

    /**
     * Checks permission first and shows a GPS message instead of toggling.
     */
    private fun toggleRecordingFromCar() {
        if (!hasFineLocationPermission()) {
            carMessage = carString(R.string.car_gps_permission)
            invalidate()
            return
        }
        screenScope.launch {
            // Read before the toggle so the message tells whether recording was stopped or
            // started.
            val wasRecording = recordingSnapshot.isTracking
            recordingController.toggleRecording()
                .onSuccess { snapshot ->
                    recordingSnapshot = snapshot
                    carMessage = if (wasRecording) {
                        carString(R.string.car_recording_stopped_message)
                    } else {
                        carString(R.string.car_recording_started_message)
                    }
                }
                .onFailure { throwable ->
                    carMessage = carString(R.string.car_recording_toggle_failed)
                    reportActionFailure(
                        category = "android_auto_recording_toggle_failed",
                        message = "Android Auto recording toggle failed.",
                        throwable = throwable
                    )
                    // After a failure the state is read again from the controller so the screen
                    // shows the real recording state; invalidate runs on both paths.
                    recordingSnapshot = recordingController.snapshot()
                }
            invalidate()
        }
    }

    private fun addPoiFromCar() {
        if (!hasFineLocationPermission()) {
            carMessage = carString(R.string.car_gps_permission)
            invalidate()
            return
        }
        // Captured before launch; it decides whether the new POI is described as part of the
        // recording or saved as a place.
        val recordingWasActive = recordingSnapshot.isTracking
        screenScope.launch {
            recordingController.addQuickPoi()
                .onSuccess { snapshot ->
                    recordingSnapshot = snapshot
                    carMessage = if (recordingWasActive) {
                        carString(R.string.car_poi_added_to_active_recording)
                    } else {
                        carString(R.string.car_poi_saved_as_my_place)
                    }
                }
                .onFailure { throwable ->
                    carMessage = carString(R.string.car_add_poi_failed)
                    reportActionFailure(
                        category = "android_auto_quick_poi_failed",
                        message = "Android Auto quick POI failed.",
                        throwable = throwable
                    )
                    recordingSnapshot = recordingController.snapshot()
                }
            invalidate()
        }
    }

    private fun toggleInfoPaneFromCar() {
        // Reloads the route only to decide auto-hide; without a route the pane is toggled but no
        // timer is armed.
        val snapshot = executionPersistence.load()
            ?.toActiveRouteExecutionMapSnapshot()
            ?.takeIf { it.plannedRoutePoints.size >= 2 }
        infoPaneVisible = !infoPaneVisible
        infoPaneAutoHideScheduled = false
        mainHandler.removeCallbacks(autoHideInfoPaneRunnable)
        scheduleInfoPaneAutoHide(snapshot)
        invalidate()
    }

    /**
     * True only when the last stored execution converts to a snapshot with at least two points;
     * any null in the chain yields false.
     */
    private fun hasLastExecution(): Boolean =
        executionPersistence.loadLast()
            ?.toActiveRouteExecutionMapSnapshot()
            ?.plannedRoutePoints
            ?.size
            ?.let { it >= 2 } == true

    private fun resumeLastExecutionFromCar() {
        val snapshot = executionPersistence.restoreLast()
            ?.toActiveRouteExecutionMapSnapshot()
            ?.takeIf { it.plannedRoutePoints.size >= 2 }
        // If the restore gives no usable route, only a failure message is shown.
        if (snapshot == null) {
            carMessage = carString(R.string.car_last_trip_restore_failed)
            invalidate()
            return
        }
        // Resumes on the full map with no pending timer, starts loading corridor POIs, and the
        // next template build reloads the persisted execution and starts navigation.
        infoPaneVisible = false
        infoPaneAutoHideScheduled = false
        mainHandler.removeCallbacks(autoHideInfoPaneRunnable)
        carMessage = carString(R.string.car_last_trip_resumed)
        refreshRoutePois(snapshot)
        invalidate()
    }

    private fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(carContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Unlike reportOnce, every call is sent, always with severity "error".
     */
    private fun reportActionFailure(category: String, message: String, throwable: Throwable) {
        AppNonfatalDiagnosticsReporter.report(
            context = carContext.applicationContext,
            category = category,
            screen = "android_auto",
            message = message,
            throwable = throwable.withAndroidAutoProblem(category),
            metadata = carDiagnosticMetadata(),
            severity = "error"
        )
    }

    // Sends each category/problem-code combination at most once per screen instance.
    private fun reportOnce(
        category: String,
        message: String,
        throwable: Throwable? = null,
        severity: String = "error"
    ) {
        // The throwable is wrapped first so the dedupe key uses the problem code that will be
        // reported.
        val reportedThrowable = throwable?.withAndroidAutoProblem(category)
        // The key uses the problem code if present, else the exception class name; with no
        // throwable it depends only on the category, so such warnings go out once per screen
        // instance.
        val problemCode = reportedThrowable?.tripForFunDiagnosticProblemOrNull()?.code
            ?: reportedThrowable?.javaClass?.name
            ?: ""
        val key = listOf(category, problemCode).joinToString(":")
        // add returns false for a key already seen, so the report is skipped.
        if (!reportedDiagnostics.add(key)) return

        AppNonfatalDiagnosticsReporter.report(
            context = carContext.applicationContext,
            category = category,
            screen = "android_auto",
            message = message,
            throwable = reportedThrowable,
            metadata = carDiagnosticMetadata(),
            severity = severity
        )
    }

    /**
     * Reloads the execution for each report; unlike buildTemplate, hasActivePlan counts any
     * snapshot, even one with fewer than two points.
     */
    private fun carDiagnosticMetadata(): Map<String, String> {
        val snapshot = executionPersistence.load()?.toActiveRouteExecutionMapSnapshot()
        return mapOf(
            "carApiLevel" to carContext.carAppApiLevel.toString(),
            "hasActivePlan" to (snapshot != null).toString(),
            "activeRoutePointCount" to (snapshot?.plannedRoutePoints?.size ?: 0).toString(),
            "infoPaneVisible" to infoPaneVisible.toString(),
            "recordingActive" to recordingSnapshot.isTracking.toString()
        )
    }

    /**
     * A throwable that already carries a problem is returned as is; otherwise it is wrapped as the
     * cause, with the code taken from the category, e.g. "android_auto_quick_poi_failed" becomes
     * "ANDROID_AUTO_QUICK_POI_FAILED".
     */
    private fun Throwable.withAndroidAutoProblem(category: String): Throwable =
        if (tripForFunDiagnosticProblemOrNull() != null) {
            this
        } else {
            TripForFunProblemException(
                problem = tripForFunProblem(
                    code = category.uppercase(),
                    source = "android_auto",
                    title = "Android Auto operation failed.",
                    detail = "An Android Auto operation failed in the app-owned car surface.",
                    retryable = true,
                    details = mapOf("category" to category)
                ),
                cause = this
            )
        }

    /**
     * Car API thresholds for the template choice, timer periods in milliseconds, and POI search
     * limits in items and meters.
     */
    private companion object {
        private const val MIN_MAP_TEMPLATE_API_LEVEL = 5
        private const val MIN_NAVIGATION_TEMPLATE_API_LEVEL = 2
        private const val AUTO_REFRESH_INTERVAL_MS = 5_000L
        private const val AUTO_DRIVE_STEP_MS = 1_000L
        private const val INFO_PANE_AUTO_HIDE_MS = 8_000L
        private const val ANDROID_AUTO_POI_LIMIT = 32
        private const val ANDROID_AUTO_NEARBY_POI_RADIUS_METERS = 10_000
        private const val ANDROID_AUTO_POI_CORRIDOR_WIDTH_METERS = 1_000
    }
}
