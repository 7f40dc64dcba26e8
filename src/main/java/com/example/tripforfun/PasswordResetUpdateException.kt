/*
 * Exception for a failed password update during a reset. It wraps the cause under a fixed message.
 */
package com.example.tripforfun

class PasswordResetUpdateException(cause: Throwable) : Exception("Password reset password update failed.", cause)
