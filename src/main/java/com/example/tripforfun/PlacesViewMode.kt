/*
 * Two-value enum, LIST and MAP, with ordinals 0 and 1 in declaration order.
 */
package com.example.tripforfun

enum class PlacesViewMode { LIST, MAP }
