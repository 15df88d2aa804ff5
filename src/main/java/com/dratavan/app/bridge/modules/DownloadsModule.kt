/*
 * Keeps an offline cache of meditation audio for one owner at a time and reports each item's state
 * over the bridge. The bridge handlers call start, remove, status and list. start records an
 * in-memory pending item, and a two-thread pool streams the audio to a temporary part file, checks
 * it, then renames it to a name derived from the id. Finished items go into the index JSON, which
 * is saved to shared preferences, and a pending entry hides the indexed one for the same id. Every
 * change goes through the object's monitor, and workers compare pending[id] by identity to notice
 * a remove, an owner change or a restart.
 */
package com.dratavan.app.bridge.modules

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import com.dratavan.app.App
import com.dratavan.app.R
import com.dratavan.app.audio.MeditationPlayer
import com.dratavan.app.bridge.BridgeModule
import com.dratavan.app.bridge.NativeBridge
import com.dratavan.app.shell.AppConfig
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/** Offline audio cache scoped to the current owner. */
object DownloadsModule : BridgeModule {
  /** Receives item state changes; set by [register] to emit them over the bridge. */
  @Volatile var onChange: ((JSONObject) -> Unit)? = null

  private val directory: File by lazy {
    File(App.instance.filesDir, "meditations_downloads").also(File::mkdirs)
  }
  private val prefs by lazy {
    App.instance.getSharedPreferences("downloads", Context.MODE_PRIVATE)
  }
  /**
   * Loading the index also deletes every file in the directory whose name matches no recorded id,
   * which includes leftover part files. If the stored index cannot be parsed, it counts as empty
   * and all files are deleted.
   */
  private val index by lazy {
    val parsed = runCatching { JSONObject(prefs.getString("index", "{}")!!) }.getOrElse { JSONObject() }
    val allowed = parsed.keys().asSequence().mapTo(mutableSetOf()) { file(it).name }
    directory.listFiles()?.filterNot { it.name in allowed }?.forEach { it.delete() }
    parsed
  }
  private val workers = Executors.newFixedThreadPool(2)
  private val pending = LinkedHashMap<String, JSONObject>()

  /** Drops every cached and pending item when the owner changes. */
  @Synchronized
  fun setOwner(owner: String?) {
    // A matching owner, including null against an unset owner, keeps the cache. Any other value
    // clears all preferences, the index, pending items and files, and then reports each affected
    // id as none.
    if (owner == prefs.getString("owner", null)) return
    MeditationPlayer.unload()
    val affected = index.keys().asSequence().toSet() + pending.keys
    pending.clear()
    // The keys are copied to a list first, so entries are not removed while the index's own key
    // iterator is in use.
    index.keys().asSequence().toList().forEach { index.remove(it) }
    prefs.edit().clear().putString("owner", owner).commit()
    directory.listFiles()?.forEach { it.delete() }
    affected.forEach { onChange?.invoke(none(it)) }
  }

  /** Returns the cached file only when it exists and matches the recorded size. */
  @Synchronized
  fun local(id: String?): File? {
    if (id == null) return null
    val metadata = index.optJSONObject(id) ?: return null
    val file = file(id)
    // A size mismatch counts as not cached. For example, if the index records 1048576 bytes and
    // the file holds 524288, the result is null.
    return file.takeIf { it.isFile && it.length() > 0 && it.length() == metadata.optLong("bytes") }
  }

  /**
   * The name is the 64-character lowercase hex SHA-256 of the id, so any id string maps to a flat
   * file name.
   */
  private fun file(id: String) =
    File(directory, MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
      .joinToString("") { "%02x".format(it) })

  private fun none(id: String) =
    JSONObject().put("id", id).put("status", "none").put("pinned", false).put("progress", 0).put("bytes", 0)

  /**
   * A pending entry takes priority and is returned as a copy. An indexed item whose file is
   * missing or has the wrong size reports none.
   */
  @Synchronized private fun state(id: String) = when {
    pending[id] != null -> JSONObject(pending[id]!!.toString())
    local(id) != null -> index.getJSONObject(id)
    else -> none(id)
  }

  /**
   * Takes the union of indexed and pending ids and drops any whose state resolves to none.
   */
  @Synchronized fun items() =
    (index.keys().asSequence() + pending.keys).toSet().map(::state).filter { it.optString("status") != "none" }

  override fun register(bridge: NativeBridge) {
    onChange = { bridge.emit("downloads.state", it) }
    bridge.register("downloads.list") { _, r -> r.ok(JSONObject().put("items", JSONArray(items()))) }
    bridge.register("downloads.status") { p, r ->
      val id = p?.optString("id").orEmpty()
      if (id.isBlank()) return@register r.fail("bad_params")
      r.ok(state(id))
    }
    bridge.register("downloads.start") { p, r ->
      val id = p?.optString("id").orEmpty()
      val url = p?.optString("url").orEmpty()
      if (id.isBlank() || !AppConfig.isWebOrigin(url)) return@register r.fail("bad_params")
      if (!prefs.contains("owner")) return@register r.fail("unauthorized")
      start(id, url, p!!)
      r.ok()
    }
    bridge.register("downloads.remove") { p, r ->
      val id = p?.optString("id").orEmpty()
      if (id.isBlank()) return@register r.fail("bad_params")
      remove(id)
      r.ok()
    }
  }

  @Synchronized private fun remove(id: String) {
    pending.remove(id)
    index.remove(id)
    prefs.edit().putString("index", index.toString()).commit()
    file(id).delete()
    onChange?.invoke(none(id))
  }

  @Synchronized private fun start(id: String, url: String, params: JSONObject) {
    // Cached ids and ids already downloading are ignored. An errored pending item is replaced by a
    // new object, so any old worker still running sees the mismatch and stops.
    if (local(id) != null) return
    if (pending[id]?.optString("status") == "downloading") return
    val item = none(id).put("status", "downloading").put("pinned", true)
      .put("title", params.optString("title", App.instance.getString(R.string.app_name)))
      .put("subtitle", params.optionalSubtitle())
    pending[id] = item
    onChange?.invoke(JSONObject(item.toString()))
    workers.execute {
      var temp: File? = null
      var connection: HttpURLConnection? = null
      try {
        temp = File.createTempFile("audio-", ".part", directory)
        connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 30000
        // Identity encoding keeps contentLengthLong comparable to the count of raw bytes read.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // A failed check throws into the catch below, which marks the item as an error.
        check(connection.responseCode == HttpURLConnection.HTTP_OK &&
          connection.contentType?.startsWith("text/") != true)
        val expected = connection.contentLengthLong
        var transferred = 0L
        var updated = 0L
        FileOutputStream(temp).use { output ->
          connection.inputStream.use { input ->
            val data = ByteArray(65536)
            while (true) {
              val count = input.read(data)
              if (count < 0) break
              output.write(data, 0, count)
              transferred += count
              synchronized(this) {
                // Stop when the item was removed or restarted meanwhile.
                if (pending[id] !== item) return@execute
                val now = SystemClock.elapsedRealtime()
                // Progress is sent at most every 250 ms. For example, with 2000000 expected and
                // 500000 transferred, it reports 0.25. An unknown length of -1 always reports 0.
                if (now - updated >= 250) {
                  updated = now
                  item.put("bytes", transferred)
                    .put("progress", if (expected > 0) (transferred.toDouble() / expected).coerceIn(0.0, 1.0) else 0.0)
                  onChange?.invoke(JSONObject(item.toString()))
                }
              }
            }
          }
          // The data is flushed to disk before the metadata probe and the rename.
          output.fd.sync()
        }
        // An unknown length (-1) accepts any nonzero size. Otherwise the byte count must match
        // exactly.
        check(transferred > 0 && (expected < 0 || expected == transferred))
        val probe = MediaMetadataRetriever()
        try {
          probe.setDataSource(temp.absolutePath)
          check(probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes")
        } finally {
          probe.release()
        }
        synchronized(this) {
          // The item is checked again under the lock, so a remove or owner change during the probe
          // discards the result.
          if (pending[id] !== item) return@execute
          val final = file(id)
          check(temp.renameTo(final))
          item.put("status", "done").put("bytes", transferred).put("progress", 1)
          index.put(id, item)
          check(prefs.edit().putString("index", index.toString()).commit())
          pending.remove(id)
          onChange?.invoke(JSONObject(item.toString()))
        }
      } catch (e: Exception) {
        synchronized(this) {
          // Only the current item is marked failed, so a replaced or removed item stays silent.
          if (pending[id] === item) {
            item.put("status", "error").put("error", "download_failed")
            onChange?.invoke(JSONObject(item.toString()))
          }
        }
      } finally {
        connection?.disconnect()
        // After a successful rename, the temporary path no longer exists, so this delete affects
        // only unfinished downloads.
        temp?.delete()
      }
    }
  }
}

/** Returns the subtitle only when it is a non-blank string, otherwise null. */
fun JSONObject.optionalSubtitle(): String? =
  (opt("subtitle") as? String)?.takeIf { it.isNotBlank() }
