// Stand-in for the app's backend signup endpoints (/v1/auth/signup, /v1/auth/signup/resend), run on this machine for
// tests and the start command: a signup keeps an unconfirmed account and "mails" a 6-digit code by printing it; the
// Supabase Auth stand-in's SIGNUP verify (AuthRoutes) confirms the account. A malformed address is answered with an
// envelope error naming the field; a resend within a minute of the last code is refused with a bare 429.
package com.example.tripforfun.standin

import com.example.tripforfun.ServerAuthSignupRequestDto
import com.example.tripforfun.ServerAuthSignupResendRequestDto
import com.example.tripforfun.ServerAuthSignupResponseDto
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive

private const val RESEND_INTERVAL_SECONDS = 60L

internal fun StandInRoutes.signupRoutes() {
    route("POST", "/v1/auth/signup") { call ->
        val request = call.readJson<ServerAuthSignupRequestDto>()
        val email = StandInState.normalizeEmail(request.email)
        if (!email.contains('@')) {
            return@route call.respondEnvelopeError(400, "VALIDATION_ERROR", "Invalid email.", mapOf("email" to "invalid"))
        }
        if (request.password.isEmpty()) throw StandInFailure(400, "VALIDATION_ERROR", "Password required.", mapOf("password" to "required"))
        val existing = call.state.accountByEmail(email)
        if (existing?.confirmedAt != null) throw StandInFailure(409, "EMAIL_ALREADY_REGISTERED", "This email is already registered.")
        // A repeated signup of a still unconfirmed address takes the newer password and name.
        val account = existing?.also { it.password = request.password } ?: call.state.createAccount(email, request.password)
        request.displayName.trim().takeIf { it.isNotEmpty() }?.let { account.userMetadata["display_name"] = JsonPrimitive(it) }
        call.state.sendEmailCode(email, "signup")
        call.respondEnvelope(ServerAuthSignupResponseDto(email = email))
    }

    route("POST", "/v1/auth/signup/resend") { call ->
        val email = StandInState.normalizeEmail(call.readJson<ServerAuthSignupResendRequestDto>().email)
        val account = call.state.accountByEmail(email)
            ?: throw StandInFailure(404, "SIGNUP_NOT_FOUND", "No signup waits for this email.")
        if (account.confirmedAt != null) throw StandInFailure(409, "EMAIL_ALREADY_REGISTERED", "This email is already confirmed.")
        val lastSentAt = call.state.emailsSent().lastOrNull { it.email == email && it.purpose == "signup" }?.sentAt
        if (lastSentAt != null && lastSentAt.plusSeconds(RESEND_INTERVAL_SECONDS) > Instant.now()) {
            return@route call.respond(429, null, ByteArray(0))
        }
        call.state.sendEmailCode(email, "signup")
        call.respondEnvelope(ServerAuthSignupResponseDto(email = email))
    }
}
