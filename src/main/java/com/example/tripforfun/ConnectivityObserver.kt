/*
 * Turns Android network callbacks into a cold Flow of ConnectionState. Each collection registers a
 * callback for internet-capable networks and sends a state for the current active network. It then
 * forwards availability and loss events until the collector cancels, when the callback is
 * unregistered.
 */
package com.example.tripforfun

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

fun Context.observeConnectivity(): Flow<ConnectionState> = callbackFlow {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // trySend does not suspend, so it can be called from these plain callbacks; if the
            // channel cannot take the value, that value is dropped.
            trySend(ConnectionState.AVAILABLE)
        }

        override fun onLost(network: Network) {
            trySend(ConnectionState.UNAVAILABLE)
        }
    }

    val request = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()

    connectivityManager.registerNetworkCallback(request, callback)

    // Initial state
    val activeNetwork = connectivityManager.activeNetwork
    val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
    // If there is no capabilities object, the state counts as UNAVAILABLE, the same as a network
    // without the internet capability.
    val initialState = if (capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) {
        ConnectionState.AVAILABLE
    } else {
        ConnectionState.UNAVAILABLE
    }
    trySend(initialState)

    // Keeps the flow open until cancellation, then unregisters the callback so it does not outlive
    // the collector.
    awaitClose {
        connectivityManager.unregisterNetworkCallback(callback)
    }
}
