/*
 * Holds editor input where only type must be given and photoUri starts as null.
 */
package com.example.tripforfun

data class PoiEditorDraft(
    val title: String = "",
    val note: String = "",
    val type: String,
    val photoUri: String? = null
)
