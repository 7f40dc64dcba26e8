/*
 * Titles an auth dialog can carry: an error or a wait notice.
 */
package com.example.tripforfun

enum class AuthDialogTitle { ERROR, WAIT }
