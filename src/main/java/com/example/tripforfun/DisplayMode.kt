/*
 * Two-constant enum, FULL_TRACK or POI_ONLY, holding no extra data.
 */
package com.example.tripforfun

enum class DisplayMode { FULL_TRACK, POI_ONLY }
