// Stand-in for Supabase Auth (GoTrue) under /auth/v1, as supabase-kt 3.1.4's Auth plugin calls it, run on this
// machine for tests and the start command: password sign-in, refresh, OTP verify (signup and recovery), password
// reset codes, the current user (read and update) and sign-out, over the accounts StandInState keeps.
package com.example.tripforfun.standin

import java.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal fun StandInRoutes.authRoutes() {
    val goTrue = StandInErrorStyle.GOTRUE

    route("POST", "/auth/v1/token", goTrue) { call ->
        val body = call.readJsonObject()
        val session = when (val grant = call.query["grant_type"]) {
            "password" -> {
                val account = call.state.accountByEmail(body.text("email").orEmpty())
                    ?.takeIf { it.password == body.text("password") }
                    ?: throw StandInFailure(400, "invalid_credentials", "Invalid login credentials")
                if (account.confirmedAt == null) throw StandInFailure(400, "email_not_confirmed", "Email not confirmed")
                call.state.openSession(account)
            }
            "refresh_token" -> call.state.refreshSession(body.text("refresh_token").orEmpty())
                ?: throw StandInFailure(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
            else -> throw StandInFailure(400, "validation_failed", "Unsupported grant type: $grant")
        }
        call.respondJson(200, call.sessionJson(session))
    }

    route("POST", "/auth/v1/verify", goTrue) { call ->
        val body = call.readJsonObject()
        val email = body.text("email").orEmpty()
        val purpose = when (val type = body.text("type")) {
            "signup", "email" -> "signup"
            "recovery" -> "recovery"
            else -> throw StandInFailure(400, "validation_failed", "Verify type $type is not served here")
        }
        val account = call.state.accountByEmail(email)
        if (account == null || !call.state.consumeEmailCode(email, purpose, body.text("token").orEmpty())) {
            throw StandInFailure(403, "otp_expired", "Token has expired or is invalid")
        }
        account.confirmedAt = account.confirmedAt ?: Instant.now()
        call.respondJson(200, call.sessionJson(call.state.openSession(account)))
    }

    route("POST", "/auth/v1/recover", goTrue) { call ->
        val email = call.readJsonObject().text("email").orEmpty()
        // As GoTrue: the answer does not tell whether the address has an account.
        if (call.state.accountByEmail(email) != null) call.state.sendEmailCode(email, "recovery")
        call.respondJson(200, JsonObject(emptyMap()))
    }

    route("GET", "/auth/v1/user", goTrue) { call ->
        call.respondJson(200, call.goTrueSession().second.userJson())
    }

    route("PUT", "/auth/v1/user", goTrue) { call ->
        val account = call.goTrueSession().second
        val body = call.readJsonObject()
        // Only the password and the data object are applied here. An email in the body is ignored,
        // whereas GoTrue starts an email change for it. Nothing rejects a new password equal to
        // the old one, which GoTrue refuses.
        body.text("password")?.let { account.password = it }
        (body["data"] as? JsonObject)?.forEach { (key, value) ->
            if (value is JsonNull) account.userMetadata.remove(key) else account.userMetadata[key] = value
        }
        account.updatedAt = Instant.now()
        call.respondJson(200, account.userJson())
    }

    route("POST", "/auth/v1/logout", goTrue) { call ->
        val (session, account) = call.goTrueSession()
        when (call.query["scope"] ?: "global") {
            "local" -> call.state.closeSessions(account.id, onlySessionId = session.id)
            "others" -> call.state.closeSessions(account.id, keepSessionId = session.id)
            else -> call.state.closeSessions(account.id)
        }
        call.respond(204, null, ByteArray(0))
    }
}

/** The session and account of the call's bearer token, or GoTrue's answer for a missing or dead one. */
private fun StandInCall.goTrueSession(): Pair<StandInSession, StandInAccount> {
    val token = header("Authorization")?.removePrefix("Bearer ")?.trim()
        ?: throw StandInFailure(401, "no_authorization", "This endpoint requires a Bearer token")
    val session = state.sessionForAccessToken(token)
        ?: throw StandInFailure(403, "session_not_found", "Session from session_id claim in JWT does not exist")
    val account = state.accountById(session.userId)
        ?: throw StandInFailure(403, "user_not_found", "User from sub claim in JWT does not exist")
    return session to account
}

private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)
    ?.takeIf { it !is JsonNull }?.contentOrNull

private fun StandInCall.sessionJson(session: StandInSession) = buildJsonObject {
    put("access_token", session.accessToken)
    put("token_type", "bearer")
    put("expires_in", StandInState.SESSION_SECONDS)
    put("expires_at", session.expiresAt.epochSecond)
    put("refresh_token", session.refreshToken)
    put("user", state.accountById(session.userId)?.userJson() ?: JsonNull)
}

internal fun StandInAccount.userJson() = buildJsonObject {
    put("id", id)
    put("aud", "authenticated")
    put("role", "authenticated")
    put("email", email)
    put("phone", "")
    confirmedAt?.let { put("email_confirmed_at", it.toString()); put("confirmed_at", it.toString()) }
    lastSignInAt?.let { put("last_sign_in_at", it.toString()) }
    putJsonObject("app_metadata") {
        put("provider", "email")
        putJsonArray("providers") { add("email") }
    }
    put("user_metadata", JsonObject(userMetadata.toMap()))
    // This is always an empty list in this stub, while GoTrue lists the user's email identity for
    // an account signed up with email and password.
    putJsonArray("identities") {}
    put("created_at", createdAt.toString())
    put("updated_at", updatedAt.toString())
    put("is_anonymous", false)
}
