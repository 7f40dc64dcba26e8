/*
 * Exception for a failed password reset code check. It keeps a fixed message and wraps the
 * underlying cause.
 */
package com.example.tripforfun

class PasswordResetCodeVerificationException(cause: Throwable) : Exception("Password reset code verification failed.", cause)
