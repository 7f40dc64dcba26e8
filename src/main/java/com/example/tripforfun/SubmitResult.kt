/*
 * Runs sign-up or sign-in through the repository, choosing by the snapshot's sign-up flag.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun submitResult(
    snapshot: Ref.ObjectRef<AuthUiState>,
    container: AuthContainer,
    email: String,
    rawPassword: String,
): Result<String> = if (snapshot.element.isSignUp) {
    // Sign-up also sends the snapshot's name with surrounding whitespace trimmed.
    container.authRepo.signUp(
        email,
        rawPassword,
        snapshot.element.name.trim(),
    )
} else {
    container.authRepo.signIn(email, rawPassword)
}
