/*
 * Fixed Compose colors kept together in one object so screens can share the same values.
 */
package com.example.tripforfun

import androidx.compose.ui.graphics.Color

object FeedArchitectColors {
    /**
     * Hex literals are ARGB, so the leading FF makes each of these colors fully opaque.
     */
    val AppBackground = Color(0xFFFAFCF7)
    val surface = Color.White
    val saladSoft = Color(0xFFEEF7D6)
    val SaladUltraSoft = Color(0xFFF8FCEB)
    val SaladBorder = Color(0xFFD9ECAF)
    val SaladAction = Color(0xFF4A9B5C)
    val deepAction = Color(0xFF0F6B3D)
    val border = Color(0xFFE3E8DE)
    val TextPrimary = Color(0xFF111827)
    val textSecondary = Color(0xFF4B5B52)
    val TextMuted = Color(0xFF6B756F)
}
