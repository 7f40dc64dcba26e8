/*
 * The four tones a source badge can be drawn with.
 */
package com.example.tripforfun

enum class SourceBadgeTone {
    SALAD,
    AI,
    NEUTRAL,
    ON_DARK
}
