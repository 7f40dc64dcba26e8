/*
 * Builds a MapLibre MapView for Compose and drives it from the host lifecycle and from system
 * memory callbacks. The view is made once per key, with MapLibre set up first and onCreate called
 * with an empty Bundle. A disposable effect keeps started, resumed and destroyed flags, so each
 * MapView callback runs only on a real state change and none runs after destroy. On disposal it
 * removes both listeners and winds the view down in pause, stop, destroy order.
 */
package com.example.tripforfun

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapView

private const val MANAGED_MAP_VIEW_TAG = "ManagedMapLibreMapView"

@Composable
internal fun rememberManagedMapLibreMapView(
    screen: String,
    key: Any = Unit
): MapView {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val appContext = context.applicationContext
    // A new key builds a new MapView; MapLibre.getInstance is called before the MapView
    // constructor.
    val mapView = remember(key) {
        MapLibre.getInstance(appContext)
        MapView(context).also { view -> view.onCreate(Bundle()) }
    }

    // Changing lifecycle, mapView or screen disposes this effect and starts a new one with fresh
    // flags.
    DisposableEffect(lifecycle, mapView, screen) {
        var started = false
        var resumed = false
        var destroyed = false

        // Logs and swallows any Throwable, tagged with screen and callback name, so one failing
        // callback does not stop later steps.
        fun safely(name: String, block: () -> Unit) {
            try {
                block()
            } catch (error: Throwable) {
                Log.w(MANAGED_MAP_VIEW_TAG, "$screen MapView.$name failed.", error)
            }
        }

        fun trimIfRequested(level: Int) {
            // TRIM_MEMORY_COMPLETE, passed from onLowMemory, meets the threshold;
            // TRIM_MEMORY_RUNNING_LOW is below it and is skipped.
            if (!destroyed && level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                safely("onLowMemory") { mapView.onLowMemory() }
            }
        }

        // A repeated event is ignored, e.g. a second ON_RESUME while resumed does nothing.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    if (!destroyed && !started) {
                        safely("onStart") { mapView.onStart() }
                        started = true
                    }
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (!destroyed && !resumed) {
                        safely("onResume") { mapView.onResume() }
                        resumed = true
                    }
                }
                Lifecycle.Event.ON_PAUSE -> {
                    if (!destroyed && resumed) {
                        safely("onPause") { mapView.onPause() }
                        resumed = false
                    }
                }
                Lifecycle.Event.ON_STOP -> {
                    if (!destroyed && started) {
                        safely("onStop") { mapView.onStop() }
                        started = false
                    }
                }
                Lifecycle.Event.ON_DESTROY -> {
                    if (!destroyed) {
                        safely("onDestroy") { mapView.onDestroy() }
                        destroyed = true
                    }
                }
                else -> Unit
            }
        }

        val callbacks = object : ComponentCallbacks2 {
            override fun onConfigurationChanged(newConfig: Configuration) = Unit
            override fun onLowMemory() = trimIfRequested(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
            override fun onTrimMemory(level: Int) = trimIfRequested(level)
        }

        // The lifecycle replays catch-up events to a new observer, so a resumed host at once sends
        // ON_START and ON_RESUME.
        lifecycle.addObserver(observer)
        appContext.registerComponentCallbacks(callbacks)

        onDispose {
            appContext.unregisterComponentCallbacks(callbacks)
            lifecycle.removeObserver(observer)
            // Skipped when ON_DESTROY was already handled.
            if (!destroyed) {
                if (resumed) {
                    safely("onPause") { mapView.onPause() }
                    resumed = false
                }
                if (started) {
                    safely("onStop") { mapView.onStop() }
                    started = false
                }
                safely("onDestroy") { mapView.onDestroy() }
                destroyed = true
            }
        }
    }

    return mapView
}
