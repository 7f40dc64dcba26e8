/*
 * The two connectivity states that observeConnectivity emits.
 */
package com.example.tripforfun

enum class ConnectionState {
    AVAILABLE,
    UNAVAILABLE
}
