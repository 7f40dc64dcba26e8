/*
 * Pairs a dialog title with the message the dialog shows.
 */
package com.example.tripforfun

data class AuthDialog(val title: AuthDialogTitle, val message: AuthMessage)
