package com.dratavan.app.auth

import android.app.Activity
import android.net.Uri
import com.dratavan.app.shell.AppConfig
import com.dratavan.app.shell.ExternalLinks

/**
 * Общий примитив «открой URL во внешнем браузере — дождись возврата на
 * [AppConfig.OAUTH_REDIRECT_URI]» — его используют и вход через RuStore
 * ([RuSignInController]), и вход через Google ([GoogleSignInController]).
 */
class OAuthRedirectWaiter(private val activity: Activity) {

    class CancelledException : Exception("cancelled")

    /** Замыкание текущего ожидания или null — следующий open отменит предыдущее. */
    private var pending: ((Result<Uri>) -> Unit)? = null

    /**
     * Открывает [url] во внешнем браузере и ждёт возврата на
     * [AppConfig.OAUTH_REDIRECT_URI]. [reply] зовётся один раз с URI возврата,
     * с [CancelledException] при отмене или с ошибкой, если ссылка не открылась.
     */
    fun open(url: String, reply: (Result<Uri>) -> Unit) {
        // The previous wait receives CancelledException before it is replaced, so each reply is
        // invoked exactly once.
        cancelPending()
        pending = reply
        if (!ExternalLinks.open(activity, url)) {
            // If no browser can open the link, the caller is failed at once instead of waiting.
            finish(Result.failure(IllegalStateException("no_browser")))
        }
    }

    /**
     * Если есть ожидание и [uri] совпадает по схеме и пути с
     * [AppConfig.OAUTH_REDIRECT_URI] — снимает ожидание и отдаёт его [uri].
     * Возвращает true, если [uri] обработан как OAuth-возврат.
     */
    fun handleRedirect(uri: Uri): Boolean {
        if (pending == null) return false
        val expected = Uri.parse(AppConfig.OAUTH_REDIRECT_URI)
        // Only scheme and path are compared. Host and query are ignored.
        if (uri.scheme != expected.scheme || uri.path != expected.path) return false
        val reply = pending
        // Pending is cleared before the reply is invoked, so a reply that calls open again does
        // not lose its new wait.
        pending = null
        reply?.invoke(Result.success(uri))
        return true
    }

    /**
     * Отмена текущего ожидания: [pending] получает [CancelledException].
     */
    fun cancelPending() {
        val reply = pending ?: return
        pending = null
        reply(Result.failure(CancelledException()))
    }

    private fun finish(result: Result<Uri>) {
        val reply = pending ?: return
        pending = null
        reply(result)
    }
}
