/*
 * The launcher activity and the whole shell: one WebView made by WebViewFactory, one NativeBridge on
 * it with every module registered, and the Android side of what those modules ask for: the back
 * key, runtime permissions, incoming intents (sign-in redirects, tapped notifications, App Links),
 * the playback service's controller, and the loading and offline views laid over the WebView.
 */
package com.dratavan.app

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.dratavan.app.audio.MeditationPlayer
import com.dratavan.app.audio.PlaybackService
import com.dratavan.app.auth.GoogleSignInController
import com.dratavan.app.auth.OAuthRedirectWaiter
import com.dratavan.app.auth.RuSignInController
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.bridge.modules.AppModule
import com.dratavan.app.bridge.modules.DownloadsModule
import com.dratavan.app.bridge.modules.GoogleSignInModule
import com.dratavan.app.bridge.modules.IapModule
import com.dratavan.app.bridge.modules.MicrophoneModule
import com.dratavan.app.bridge.modules.PlayerModule
import com.dratavan.app.bridge.modules.PurchaseModule
import com.dratavan.app.bridge.modules.RuSignInModule
import com.dratavan.app.bridge.modules.ShellInsetsModule
import com.dratavan.app.bridge.modules.optionalSubtitle
import com.dratavan.app.push.PushModule
import com.dratavan.app.shell.AppConfig
import com.dratavan.app.shell.ShellWebChromeClient
import com.dratavan.app.shell.ShellWebViewClient
import com.dratavan.app.shell.WebViewFactory
import com.dratavan.app.update.UpdateCheck
import com.google.common.util.concurrent.ListenableFuture
import org.json.JSONObject

/**
 * Lifecycle order matters here: onCreate builds the view, bridge and modules and loads the first
 * page; onStart binds the playback controller; onResume ends abandoned sign-ins and refreshes the
 * user agent; onStop releases the controller. Permission answers come back through
 * onRequestPermissionsResult, keyed by the two request codes below.
 */
class MainActivity : Activity() {
    internal lateinit var webView: WebView
    internal lateinit var bridge: NativeBridge
    /**
     * A var: whatever module is assigned here is the one told PUSH_REQUEST answers, so a
     * replacement must also be registered on the bridge (MicPushTest does both).
     */
    internal lateinit var push: PushModule
    private lateinit var root: FrameLayout
    /** The one waiter both sign-ins share; incoming intents hand their URI to it. */
    private lateinit var redirects: OAuthRedirectWaiter

    /** What the page last said through app.setCanGoBack. */
    private var pageCanGoBack = false
    /**
     * Bottom system-bar inset in raw pixels, kept current by the insets listener;
     * ShellInsetsModule divides it by density on every read, so 126 px at density 3.0 reports
     * 42.0.
     */
    private var bottomInsetPx = 0
    /** Callbacks waiting on the RECORD_AUDIO dialog; only the first one shows it. */
    private val microphoneWaiting = mutableListOf<(Boolean) -> Unit>()
    /**
     * Built in onStart and released and nulled in onStop, so at most one controller future is held
     * between a start and its stop.
     */
    private var controller: ListenableFuture<MediaController>? = null
    private var loadingView: View? = null
    private var offlineView: View? = null
    /**
     * Set by showOffline, cleared by showLoading and read by hideOverlays, so the finish that
     * follows a failed load leaves the offline view up.
     */
    private var loadFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so the window and views made below use it.
        setTheme(R.style.Theme_DrataVan)
        super.onCreate(savedInstanceState)
        webView = WebViewFactory.create(this)
        root = FrameLayout(this).apply { addView(webView) }
        setContentView(root)
        // Records the bottom inset, then passes the insets to the view's own handling and returns
        // its result, so default inset behaviour is unchanged.
        webView.setOnApplyWindowInsetsListener { view, insets ->
            bottomInsetPx = WindowInsetsCompat.toWindowInsetsCompat(insets, view)
                .getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            view.onApplyWindowInsets(insets)
        }

        // Made before either sign-in controller, because both are handed this same waiter.
        redirects = OAuthRedirectWaiter(this)
        bridge = NativeBridge(webView)
        // The notification dialog's answer returns through onRequestPermissionsResult under
        // PUSH_REQUEST and is passed to push.permissionResult.
        push = PushModule(this, request = {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PUSH_REQUEST)
        })
        listOf(
            AppModule(this) { pageCanGoBack = it },
            DownloadsModule,
            GoogleSignInModule(GoogleSignInController(this, redirects)),
            IapModule(this),
            MicrophoneModule(this, ::requestMicrophone),
            PlayerModule(this),
            PurchaseModule(this),
            push,
            RuSignInModule(RuSignInController(redirects)),
            ShellInsetsModule { bottomInsetPx / resources.displayMetrics.density.toDouble() },
        ).forEach(bridge::register)
        // Every module is registered on the bridge before it is installed and before the first
        // loadUrl.
        WebViewFactory.installBridge(webView, bridge)
        // A failed load calls onLoadStarted, then onLoadFailed, then onLoadFinished; hideOverlays
        // relies on loadFailed to keep the offline view through that last call.
        webView.webViewClient = ShellWebViewClient(
            this,
            onLoadStarted = { showLoading() },
            // The page reports its own back state through app.setCanGoBack.
            historyChanged = {},
            onLoadFailed = ::showOffline,
            onLoadFinished = ::hideOverlays,
        )
        // The chrome client gets the same requestMicrophone as MicrophoneModule, so a page capture
        // and mic.request wait on one shared dialog.
        webView.webChromeClient = ShellWebChromeClient(::microphoneGranted, ::requestMicrophone)

        // A launch intent carrying a sign-in redirect is offered to the waiter first; the result
        // is ignored, so the page below still loads.
        intent.data?.let(redirects::handleRedirect)
        // The first page is chosen in order: a tapped notification's url, then an App Link, then
        // the start URL. A notification for meditation 7 opens its meditations?m=7 route directly.
        webView.loadUrl(PushModule.openPayload(intent)?.getString("url") ?: appLink(intent) ?: AppConfig.startUrl)
        UpdateCheck.run(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see this one rather than the launch intent.
        setIntent(intent)
        // A redirect the waiter accepts is consumed here and nothing else happens.
        if (intent.data?.let(redirects::handleRedirect) == true) return
        // With the activity already running, a tapped notification is emitted to the page as
        // push.opened instead of being loaded.
        PushModule.openPayload(intent)?.let { return bridge.emit("push.opened", it) }
        appLink(intent)?.let(webView::loadUrl)
    }

    /** An App Link: a VIEW of a page on the web origin. */
    private fun appLink(intent: Intent): String? = intent.dataString?.takeIf(AppConfig::isWebOrigin)

    override fun onStart() {
        super.onStart()
        // Binding the controller sets PlaybackService going; it serves MeditationPlayer's session.
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        // The future is built without a listener here; building it binds PlaybackService.
        controller = MediaController.Builder(this, token).buildAsync()
    }

    override fun onResume() {
        super.onResume()
        // A sign-in whose browser was left without a redirect ends as cancelled. onNewIntent runs
        // before onResume, so a redirect that does come back is handed on first.
        redirects.cancelPending()
        // Runs on every resume, not only the first.
        WebViewFactory.refreshUserAgent(webView, this)
    }

    override fun onStop() {
        // Released before super.onStop, and only if onStart built one.
        controller?.let(MediaController::releaseFuture)
        controller = null
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Relies only on the page's own report, not on WebView history; otherwise the default back
        // handling runs.
        if (pageCanGoBack) webView.goBack() else super.onBackPressed()
    }

    private fun microphoneGranted() =
        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun requestMicrophone(onResult: (Boolean) -> Unit) {
        // Every caller is queued; the dialog is requested only when the queue was empty, so
        // callers that arrive while it is open share its answer.
        microphoneWaiting += onResult
        if (microphoneWaiting.size == 1) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result means the request was interrupted and no dialog was answered.
        val shown = grantResults.isNotEmpty()
        when (requestCode) {
            MICROPHONE_REQUEST -> {
                // askedBefore is written only when a dialog was actually answered, never for an
                // interrupted request.
                if (shown) getSharedPreferences("mic", MODE_PRIVATE).edit().putBoolean("askedBefore", true).apply()
                // An empty result gives null from firstOrNull, so an interrupted request counts as
                // not granted.
                val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                // The queue is copied and cleared before any callback runs, so a callback that
                // asks again starts a fresh dialog instead of being dropped with the old queue.
                microphoneWaiting.toList().also { microphoneWaiting.clear() }.forEach { it(granted) }
            }
            PUSH_REQUEST -> push.permissionResult(asked = shown)
        }
    }

    private fun showLoading() {
        // A new load clears the failure, so its finish may remove the offline view.
        loadFailed = false
        // The loading view is reused while present; it is added last to root, so it lies over the
        // WebView.
        if (loadingView == null) {
            loadingView = text(R.string.loading_title, 20f).apply {
                gravity = Gravity.CENTER
                setBackgroundColor(getColor(R.color.canvas))
            }.also(root::addView)
        }
    }

    private fun hideOverlays() {
        loadingView?.let(root::removeView)
        loadingView = null
        // A failed load still finishes; the offline view stays until a load succeeds.
        if (loadFailed) return
        offlineView?.let(root::removeView)
        offlineView = null
    }

    /** The offline view: retry, and the downloaded meditations, each played from its local file. */
    private fun showOffline() {
        // Set before the view is built, so the onLoadFinished that follows a failed load keeps
        // this view.
        loadFailed = true
        // An older offline view is removed, so each failure rebuilds the list from the current
        // downloads.
        offlineView?.let(root::removeView)
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 96, 48, 48)
            addView(text(R.string.offline_title, 24f))
            addView(text(R.string.offline_body, 16f))
            addView(button(R.string.offline_retry) { webView.reload() })
            addView(text(R.string.offline_library, 20f))
        }
        // Only finished downloads are listed; pending or failed ones are left out.
        val downloaded = DownloadsModule.items().filter { it.optString("status") == "done" }
        if (downloaded.isEmpty()) column.addView(text(R.string.offline_empty, 16f))
        downloaded.forEach { column.addView(row(it)) }
        // The pause button is always added, even when the library is empty.
        column.addView(button(R.string.pause) { MeditationPlayer.pause() })
        offlineView = ScrollView(this).apply {
            setBackgroundColor(getColor(R.color.canvas))
            addView(column)
        }
        root.addView(offlineView)
    }

    private fun row(item: JSONObject): View {
        val id = item.getString("id")
        val title = item.optString("title")
        val subtitle = item.optionalSubtitle()
        return TextView(this).apply {
            // optString gives an empty string rather than null, so the title line is always
            // present; a null subtitle is dropped. "Morning" with "Five minutes" shows as two
            // lines.
            text = listOfNotNull(title, subtitle).joinToString("\n")
            textSize = 18f
            setTextColor(Color.WHITE)
            setPadding(0, 24, 0, 24)
            setOnClickListener {
                // When no local file is found for the id, the tap does nothing.
                val file = DownloadsModule.local(id) ?: return@setOnClickListener
                // Plays the downloaded file by its file URI and starts at once.
                MeditationPlayer.load(this@MainActivity, Uri.fromFile(file).toString(), id, title, subtitle, autoplay = true)
            }
        }
    }

    private fun text(resId: Int, size: Float) = TextView(this).apply {
        setText(resId)
        textSize = size
        setTextColor(Color.WHITE)
    }

    private fun button(resId: Int, onClick: () -> Unit) = Button(this).apply {
        setText(resId)
        setOnClickListener { onClick() }
    }

    internal companion object {
        /**
         * Distinguish the two dialogs in onRequestPermissionsResult; MicPushTest passes
         * PUSH_REQUEST directly.
         */
        const val MICROPHONE_REQUEST = 1
        const val PUSH_REQUEST = 2
    }
}
