package com.example.tripforfun

/**
 * File-private: code in other files cannot use this value.
 */
private const val DEFAULT_EDITOR_TRIP_TITLE = "Kelionė"
