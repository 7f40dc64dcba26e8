/*
 * Holds the two columns that form a session-item row's primary key.
 */
package com.example.tripforfun

internal data class BuilderSessionItemEntityKey(
    val sessionId: String,
    val itemId: String
)
