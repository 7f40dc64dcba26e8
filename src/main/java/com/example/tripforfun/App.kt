package com.example.tripforfun

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Smallest form of the app's root composable that MainActivity (and through it LocationService's
// notification) needs until the shell in ComposableSingletonsMainActivity is joined: the home tab.
@Composable
fun App() {
    MaterialTheme {
        TripScreen()
    }
}
