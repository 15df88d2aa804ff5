package com.dratavan.app.auth

import android.net.Uri
import java.util.UUID

/**
 * Вход через RuStore: стартовая страница открывается во внешнем браузере,
 * а обратно по редиректу приходит одноразовый тикет входа
 * (`ru_auth` + `ru_claim`) или ошибка (`ru_error`).
 */
class RuSignInController(private val waiter: OAuthRedirectWaiter) {

    /** Одноразовый тикет входа. */
    data class Ticket(val id: String, val claim: String)

    fun signIn(startUrl: String, reply: (Result<Ticket>) -> Unit) {
        // The start page is given a fresh state, and the redirect must bring the same one back.
        val state = UUID.randomUUID().toString()
        val url = Uri.parse(startUrl).buildUpon()
            .appendQueryParameter("app", "com.example.meditations")
            .appendQueryParameter("state", state)
            .build().toString()
        waiter.open(url) { result ->
            result.onFailure { reply(Result.failure(it)) }
            result.onSuccess { reply(read(it, state)) }
        }
    }

    private fun read(uri: Uri, state: String): Result<Ticket> {
        // State is checked first, so a redirect that did not come from this request brings no ticket.
        if (uri.getQueryParameter("state") != state) return Result.failure(IllegalStateException("state_mismatch"))
        // ru_error is checked next. "cancelled" maps to CancelledException, so the caller treats
        // it like any other cancellation.
        uri.getQueryParameter("ru_error")?.let { error ->
            return if (error == "cancelled") Result.failure(OAuthRedirectWaiter.CancelledException())
            else Result.failure(IllegalStateException("ru_auth_failed: $error"))
        }
        val id = uri.getQueryParameter("ru_auth").orEmpty()
        val claim = uri.getQueryParameter("ru_claim").orEmpty()
        // Both parts are required, and an empty value counts as missing.
        if (id.isEmpty() || claim.isEmpty()) return Result.failure(IllegalStateException("no_ticket"))
        return Result.success(Ticket(id, claim))
    }
}
