package com.example.tripforfun

import androidx.compose.runtime.Composable

// The app's root composable: the theme around the shell, whose body stands in
// ComposableSingletonsMainActivity.kt (named apart from the class the Compose compiler makes for
// MainActivity.kt's own lambda).
@Composable
fun App() = `ComposableSingletons$MainActivityShellKt`.themedAppShellContent()
