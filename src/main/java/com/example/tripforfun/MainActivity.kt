package com.example.tripforfun

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/**
 * The main activity, which applies the saved app language, configures the API
 * base URL and sets the top-level composable as content.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContent, so the saved language applies before any UI
        // is built.
        applyPersistedAppLanguage(this)
        // Set before setContent so App() starts with this base URL.
        TripForFunRuntimeConfig.apiBaseUrl = "https://api.service.example"
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            App()
        }
    }
}
