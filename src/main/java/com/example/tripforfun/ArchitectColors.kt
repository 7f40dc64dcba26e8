/*
 * Single shared set of Compose Color values held as object properties, so screens pick colors from
 * one palette by name.
 */
package com.example.tripforfun

import androidx.compose.ui.graphics.Color

object ArchitectColors {
    /**
     * Each hex literal is read as ARGB, so the leading FF makes every one of these colors fully
     * opaque.
     */
    val AppBackground = Color(0xFFFAFCF7)
    val Surface = Color.White
    val SaladSoft = Color(0xFFEEF7D6)
    val SaladUltraSoft = Color(0xFFF8FCEB)
    val SaladBorder = Color(0xFFD9ECAF)
    val SaladAction = Color(0xFF4A9B5C)
    val DeepAction = Color(0xFF0F6B3D)
    val Border = Color(0xFFE3E8DE)
    val TextPrimary = Color(0xFF111827)
    val TextSecondary = Color(0xFF4B5B52)
    val TextMuted = Color(0xFF6B756F)
    val AiSoft = Color(0xFFF1ECFA)
    val AiPurple = Color(0xFF7C3AED)
}
