package com.dratavan.app

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.dratavan.app.audio.PlaybackService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

/**
 * Drives MainActivity's bridge as the page would and keeps every reply and event the shell
 * evaluates in the page, in order. The main looper runs one task at a time so that none is missed.
 */
class Page(val controller: ActivityController<MainActivity>, val service: PlaybackService) {
    val activity: MainActivity = controller.get()
    private val web = shadowOf(activity.webView)
    private val looper = shadowOf(Looper.getMainLooper())
    private var last: String? = null
    private var ids = 0
    /** Every evaluated bridge script, as written, and its parsed reply or event. */
    val scripts = mutableListOf<String>()
    val messages = mutableListOf<JSONObject>()

    fun post(raw: String) {
        activity.bridge.postMessage(raw)
        drain()
    }

    /** Posts [method] with [params] and gives its reply, or null while none has come. */
    fun call(method: String, params: JSONObject? = null): JSONObject? {
        val id = "t${++ids}"
        post(JSONObject().put("id", id).put("method", method).putOpt("params", params).toString())
        return reply(id)
    }

    /** Delivers [intent] to the running activity, as a redirect, a tapped notification or a link would. */
    fun deliver(intent: Intent) {
        // Android pauses a resumed activity for a new intent and resumes it after onNewIntent.
        controller.pause().newIntent(intent).resume()
        drain()
    }

    fun reply(id: String) = messages.lastOrNull { it.optString("id") == id }
    fun lastReply() = messages.last { it.has("id") }
    fun events(name: String) = messages.filter { it.optString("name") == name }.map { it.getJSONObject("payload") }

    fun drain() {
        do {
            if (!looper.isIdle) looper.runOneTask()
            val script = web.lastEvaluatedJavascript
            if (script != null && script !== last) {
                last = script
                val start = script.indexOf("__pmNative.reply(").let { if (it < 0) script.indexOf("__pmNative.emit(") else it }
                if (start >= 0) {
                    scripts += script
                    messages += JSONObject(script.substring(script.indexOf('(', start) + 1, script.lastIndexOf(");")))
                }
            }
        } while (!looper.isIdle)
    }

    /** Drains the looper until [done] holds, for work that ends on another thread. */
    fun await(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out; got $messages" }
            Thread.sleep(10)
            drain()
        }
    }

    companion object {
        fun start(intent: Intent? = null): Page {
            Hosts.install()
            // The system's part: a bind to PlaybackService reaches the service itself.
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(PlaybackService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
            return Page(Robolectric.buildActivity(MainActivity::class.java, intent).setup(), service)
        }
    }
}

/**
 * The hosts the code names (the web origin, Google's token endpoint, the update manifest) are not
 * reached: every https URL opens as http on 127.0.0.1 at the port of the server a test started.
 */
object Hosts {
    private const val PORT = "test.hosts.port"

    fun install() {
        // A JVM takes one factory; the port it reads may change.
        if (System.getProperty(PORT) != null) return
        System.setProperty(PORT, "1")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(url: URL) =
                    URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), url.file).openConnection()
            }
        }
    }

    /** Serves every path with [handler]; https requests reach it from now on. */
    fun serve(handler: (HttpExchange) -> Unit): HttpServer {
        install()
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.use(handler) }
            start()
            System.setProperty(PORT, address.port.toString())
        }
    }

    /** One second of silence as a WAV file: 8 kHz, mono, 16-bit. */
    fun wav(): ByteArray = java.nio.ByteBuffer.allocate(44 + 16000).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(36 + 16000).put("WAVEfmt ".toByteArray()).putInt(16)
        putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        put("data".toByteArray()).putInt(16000)
    }.array()

    fun HttpExchange.answer(status: Int, body: ByteArray, type: String = "application/json") {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }
}
