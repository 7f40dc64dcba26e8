/*
 * Exception with a fixed message and no cause, for when no password reset session was established.
 */
package com.example.tripforfun

class PasswordResetSessionException : Exception("Password reset session was not established.")
