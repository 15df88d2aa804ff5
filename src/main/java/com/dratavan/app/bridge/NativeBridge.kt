/*
 * Routes JSON messages from the web page to registered native handlers and sends results and
 * events back as JavaScript. A raw message is parsed in dispatch, and its method name is looked up
 * in the shared methods map. It is then answered through a Reply bound to its id. Reply and emit
 * both go through evaluate, which moves to the main looper and runs the script only when the
 * page's origin matches AppConfig.webOrigin. Methods must be registered before messages for them
 * arrive, or those messages get unknown_method.
 */
package com.dratavan.app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.dratavan.app.bridge.modules.DownloadsModule
import com.dratavan.app.shell.AppConfig
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException

/**
 * The Kotlin router for the PM native bridge.
 *
 * Web App -> Native arrives through [postMessage]; Native -> Web evaluates
 * `__pmNative.reply(...)` / `__pmNative.emit(...)`. Replies and events are
 * delivered only to the trusted origin. Methods are registered from outside
 * this class:
 *   - [BridgeModule]s own a feature's methods (see [BridgeModule]);
 *   - [register] takes an inline handler for a single method.
 */
class NativeBridge(private val webView: WebView) {
    /** One native method the web can invoke. [reply] is safe to call from any thread. */
    fun interface MethodHandler {
        @Throws(NoSuchAlgorithmException::class, JSONException::class)
        fun handle(params: JSONObject?, reply: Reply)
    }

    /**
     * Keyed by method name; registering the same name again replaces the earlier handler.
     */
    private val methods = mutableMapOf<String, MethodHandler>()
    private val main = Handler(Looper.getMainLooper())

    /** Register an inline [handler] for [method]. */
    fun register(method: String, handler: MethodHandler) {
        methods[method] = handler
    }

    /** Let [module] register its methods (see [BridgeModule]). */
    fun register(module: BridgeModule) = module.register(this)

    /**
     * A one-shot response to a web-originated request. Replies can arrive late
     * (the user takes a while in a picker) — replying after the WebView is gone
     * is a no-op, never a crash.
     */
    class Reply(private val bridge: NativeBridge, private val id: String) {
        private var answered = false

        fun ok(result: JSONObject = JSONObject()) = send(true, result, null, null)

        fun fail(code: String, message: String? = null) = send(false, null, code, message)

        private fun send(ok: Boolean, result: JSONObject?, code: String?, message: String?) {
            // The flag makes only the first answer count; if a handler calls ok() and then throws,
            // the fail from dispatch's catch is ignored.
            if (answered) return
            answered = true
            // For example, an unknown method with id "7" produces
            // {"id":"7","ok":false,"error":{"code":"unknown_method","message":"shell does not
            // implement x"}}; a null message leaves out the message key.
            val resp = JSONObject().put("id", id).put("ok", ok)
            if (result != null) resp.put("result", result)
            if (code != null) resp.put("error", JSONObject().put("code", code).apply {
                if (message != null) put("message", message)
            })
            bridge.evaluate("window.__pmNative && window.__pmNative.reply($resp);")
        }
    }

    /** Entry point for a raw web message; dispatched on the calling thread. */
    fun postMessage(raw: String) {
        dispatch(raw)
    }

    /** Native -> Web event push. */
    fun emit(name: String, payload: JSONObject = JSONObject()) {
        evaluate("window.__pmNative && window.__pmNative.emit(" +
            JSONObject().put("name", name).put("payload", payload) + ");")
    }

    private fun dispatch(raw: String) {
        // Input that is not valid JSON is dropped silently, since there is no id to reply to.
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return

        // Fire-and-forget notification of who owns downloads this session;
        // handled natively, no Reply.
        if (msg.optString("method") == "shell.downloadOwner") {
            // isNull is true for both a missing key and an explicit JSON null, so either one
            // clears the owner.
            DownloadsModule.setOwner(if (msg.isNull("owner")) null else msg.getString("owner"))
            return
        }

        // Without a non-empty id no reply can be addressed, so the message is ignored.
        val id = msg.optString("id").takeIf { it.isNotEmpty() } ?: return
        val method = msg.optString("method")
        val reply = Reply(this, id)
        val handler = methods[method]
        if (handler == null) {
            reply.fail("unknown_method", "shell does not implement $method")
            return
        }
        try {
            // optJSONObject gives null when params is absent or not an object; handlers must
            // handle that.
            handler.handle(msg.optJSONObject("params"), reply)
        } catch (t: Throwable) {
            // Any exception, including the declared JSONException, becomes a "failed" reply
            // carrying the exception message.
            reply.fail("failed", t.message)
        }
    }

    /**
     * Run [js] in the page, gated on the page ACTUALLY being the trusted origin
     * (checked in-page via location.origin) — never on the WebView object, so an
     * in-progress navigation off-origin can't receive a reply or event.
     */
    private fun evaluate(js: String) {
        // Posting to the main looper moves every evaluateJavascript call onto the UI thread,
        // whichever thread called ok, fail or emit.
        main.post {
            // A detached WebView drops the script, so late replies do nothing.
            if (!webView.isAttachedToWindow) return@post
            val gate = "if(location.origin === '${AppConfig.webOrigin}') { $js }"
            webView.evaluateJavascript(gate, null)
        }
    }
}
