/*
 * Checks in the background whether a newer APK is published and offers it in a dialog. run starts
 * a worker thread that calls fetch for the manifest, drops all but newer versions, vets the APK
 * address with allowedApkUrl and skips versions already postponed. Only the dialog is built on the
 * UI thread; its "later" button stores the versionCode that the next run reads back.
 */
package com.dratavan.app.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.util.Log
import com.dratavan.app.BuildConfig
import com.dratavan.app.R
import com.dratavan.app.shell.ExternalLinks
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * Проверка обновления APK-версии.
 *
 * Тихий фоновый запрос одного JSON-файла. Если версия на сервере выше той,
 * что сейчас стоит на телефоне, — предлагаем скачать и поставить новый APK.
 *
 * Манифест:
 *   https://<домен>/<путь>/version.json
 *   { "versionCode": 10, "versionName": "1.0.9",
 *     "url": "https://<домен>/<путь>/<файл>.apk" }
 *
 * Адрес APK открываем через [ExternalLinks].
 *
 * Обрыв сети / нет сервера / невалидный JSON — пишем в лог и выходим,
 * ничего не показываем и не ломаем запуск.
 */
object UpdateCheck {

    private const val TAG = "UpdateCheck"

    /** Полный URL манифеста. Пусто — ничего не показываем и не ходим в сеть. */
    private const val MANIFEST_URL = "https://updates.example/app/version.json"

    /** Последняя версия, о которой сказали «позже» — больше не спрашиваем про
     *  неё. Когда выйдет новее — спросим снова. */
    private const val PREFS = "mazga_update"
    /**
     * Stores an Int versionCode; a missing key reads as 0, which never blocks an offer because
     * only codes above this build's get that far.
     */
    private const val KEY_DISMISSED = "dismissed_version_code"

    /** Адреса обновления принимаем только под наш домен. Если в JSON
     *  когда-нибудь попадёт чужой или хитрый URI — отвергаем, не открываем. */
    private const val ALLOWED_PREFIX = "https://updates.example/app/"

    /** Запускает фоновую проверку. [activity] нужна и для диалога,
     *  и для доступа к настройкам. */
    fun run(activity: Activity) {
        if (MANIFEST_URL.isEmpty()) return  // обновления ещё не настроены

        // Network I/O may not run on the main thread, so the whole check lives on a plain thread
        // and run returns at once.
        Thread {
            // Catching Throwable keeps a timeout, IOException or JSONException from killing the
            // thread; an exception and a null result both end the check through the elvis return.
            val update = try {
                fetch(MANIFEST_URL)
            } catch (e: Throwable) {
                // Не прочитали манифест/нет сети — пишем в лог и выходим.
                Log.i(TAG, "манифест версии не прочитан: ${e.message}")
                null
            } ?: return@Thread

            // Предлагаем только версию новее этой сборки.
            if (update.versionCode <= BuildConfig.VERSION_CODE) return@Thread
            val safeUrl = allowedApkUrl(update.url) ?: run {
                Log.i(TAG, "адрес обновления не наш")
                return@Thread
            }

            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // An equal or greater dismissed code stays silent: after "later" on 10, a manifest
            // with 10 shows nothing but 11 asks again.
            if (prefs.getInt(KEY_DISMISSED, 0) >= update.versionCode) return@Thread

            // Dialogs must be built on the UI thread; the button lambdas capture update, prefs and
            // safeUrl from the worker.
            activity.runOnUiThread {
                // Активити могла закрыться, пока мы ждали сеть.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(activity.getString(R.string.update_body, update.versionName))
                    .setPositiveButton(R.string.update_now) { _, _ ->
                        // Открываем проверенный адрес APK.
                        ExternalLinks.open(activity, safeUrl)
                    }
                    .setNegativeButton(R.string.update_later) { _, _ ->
                        prefs.edit().putInt(KEY_DISMISSED, update.versionCode).apply()
                    }
                    .show()
            }
        }.start()
    }

    // ---- парсинг манифеста ----

    private class Update(
        val versionCode: Int,
        val versionName: String,
        val url: String,
    )

    /** Читаем и разбираем JSON-манифест. `null` — ответ не 2xx или в манифесте
     *  не хватает полей; сбой сети и невалидный JSON бросают исключение. */
    private fun fetch(manifestUrl: String): Update? {
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Cache-Control", "no-cache")
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        return try {
            // This early return still runs the finally block, so the connection is closed on every
            // path.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().readText()
            val json = JSONObject(body)
            // optInt and optString do not throw on absent keys; a missing code becomes 0 and
            // missing strings become empty, which the next check turns into null.
            val code = json.optInt("versionCode", 0)
            val name = json.optString("versionName")
            val url = json.optString("url")
            if (code <= 0 || name.isEmpty() || url.isEmpty()) null
            else Update(code, name, url)
        } finally {
            conn.disconnect()
        }
    }

    // ---- защита от произвольных URL ----

    /** Пропускаем только адреса на нашем домене. Возвращаем нормализованный URI
     *  для открытия в браузере или `null`, если адрес чужой/подозрительный. */
    internal fun allowedApkUrl(raw: String): String? {
        val uri = runCatching { URI(raw).normalize() }.getOrNull() ?: return null
        val normalized = uri.toASCIIString()
        // Matching the full prefix, trailing slash included, pins scheme, host and the /app/
        // directory at once.
        if (!normalized.startsWith(ALLOWED_PREFIX)) return null

        // Отвергаем сегменты "." и ".." в декодированном пути и обратную косую черту.
        val path = uri.path
        // normalize works on the raw path, so %2e%2e survives it and matches the prefix; uri.path
        // decodes it to "..", which is rejected here.
        if (path.split('/').any { it == "." || it == ".." }) return null
        if (path.contains('\\')) return null

        return normalized
    }
}
