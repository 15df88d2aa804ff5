/*
 * Holds one process-wide ExoPlayer and MediaSession, created lazily on first use, together with
 * the current item id, title, subtitle and last error code. load either refreshes the metadata of
 * the item already loaded or replaces the media item and prepares it again, while play, pause,
 * seek and unload drive the player directly. Each command and each batch of player events ends in
 * pushState, which builds a JSON snapshot and hands it to onState. The session wraps this same
 * player, so commands from the session and from the app act on one instance.
 */
package com.dratavan.app.audio

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import org.json.JSONObject

/**
 * Фоновое воспроизведение медитаций на Media3 + MediaSession (аудиофокус,
 * BECOMING_NOISY). Владеет полным состоянием плеера и отдаёт его через
 * [snapshot]. Один процессный singleton — его же использует и
 * [PlaybackService] (он берёт отсюда сессию и отдаёт её системе).
 */
object MeditationPlayer {
    private var player: ExoPlayer? = null
    private var session: MediaSession? = null
    private var itemId: String? = null
    private var title: String? = null
    private var subtitle: String? = null
    /**
     * Short error code ("network", "not_found" or "play") set by onPlayerError and cleared by a
     * full load or by unload; while it is set, snapshot reports status "error".
     */
    internal var lastError: String? = null

    /** Коллбек на каждое изменение состояния. */
    var onState: ((JSONObject) -> Unit)? = null

    /**
     * Creates the player first if needed, so calling it before load works; later calls return the
     * first session whatever context is passed.
     */
    fun ensureSession(context: Context): MediaSession {
        session?.let { return it }
        val p = ensurePlayer(context)
        return MediaSession.Builder(context, p).build().also { session = it }
    }

    private fun ensurePlayer(context: Context): ExoPlayer {
        player?.let { return it }
        // Built on the application context so the singleton keeps no Activity; the true flag lets
        // the player handle audio focus, and noisy handling pauses playback when output becomes
        // noisy, for example when headphones are unplugged.
        val p = ExoPlayer.Builder(context.applicationContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        p.addListener(object : Player.Listener {
            // onEvents arrives once per batch of changes, so a batch produces a single snapshot.
            override fun onEvents(player: Player, events: Player.Events) = pushState()
            override fun onPlayerError(error: PlaybackException) {
                // Сетевые сбои и отсутствующий файл различаются, остальное — общая ошибка.
                lastError = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "network"
                    // Any bad HTTP status, such as a 404 or a 500, is reported as "not_found"; a
                    // decoder failure falls to "play".
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                    PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND -> "not_found"
                    else -> "play"
                }
                pushState()
            }
        })
        player = p
        return p
    }

    fun load(context: Context, url: String, itemId: String?, title: String, subtitle: String?, autoplay: Boolean) {
        val p = ensurePlayer(context)
        ensureSession(context)
        // Та же запись, что уже загружена, — только метаданные + play, без
        // замены медиа и сброса ошибки.
        val sameMeditation = itemId != null && itemId == this.itemId
        // Title and subtitle are stored before the branch, so snapshot shows the new names on the
        // fast path as well.
        this.title = title
        this.subtitle = subtitle
        // A matching id without a current item (after unload, for instance) or on an idle player
        // (after an error) falls through to a full reload, which prepares it again.
        if (sameMeditation && p.currentMediaItem != null && p.playbackState != Player.STATE_IDLE) {
            applyMetadata(title, subtitle)
            if (autoplay) p.play()
            pushState()
            return
        }
        // Reached for a different id, for a null id, or for a stale item; because a null id never
        // matches, calling load(null) twice reloads twice, while loading "a" twice during playback
        // takes the fast path.
        this.itemId = itemId
        lastError = null
        p.setMediaItem(
            MediaItem.Builder()
                .setUri(url)
                .setMediaMetadata(metadata(title, subtitle))
                .build(),
        )
        p.prepare()
        // With autoplay false the item is prepared but stays paused once it reaches READY.
        p.playWhenReady = autoplay
        pushState()
    }

    fun play() = player?.play().also { pushState() }
    fun pause() = player?.pause().also { pushState() }

    fun seek(positionSeconds: Double) {
        // Seconds become whole milliseconds, truncated: 12.3456 gives 12345.
        player?.seekTo((positionSeconds * 1000).toLong())
        pushState()
    }

    fun unload() {
        // After stop and clearMediaItems, currentMediaItem is null, so snapshot returns the fixed
        // idle object; the player and session are kept for the next load.
        player?.apply {
            stop()
            clearMediaItems()
        }
        itemId = null
        title = null
        subtitle = null
        lastError = null
        pushState()
    }

    /**
     * Status checks run in order, so an error wins over everything else; BUFFERING with
     * playWhenReady true gives "loading", READY with playWhenReady false gives "paused", and
     * BUFFERING or IDLE with playWhenReady false fall through to "loading".
     */
    fun snapshot(): JSONObject {
        val p = player ?: return JSONObject().put("status", "idle").put("position", 0).put("duration", 0)
        if (p.currentMediaItem == null) {
            return JSONObject().put("status", "idle").put("position", 0).put("duration", 0)
        }
        val status = when {
            lastError != null -> "error"
            p.playbackState == Player.STATE_ENDED -> "ended"
            p.playbackState == Player.STATE_BUFFERING && p.playWhenReady -> "loading"
            // Reports "playing" as soon as playback is requested, even if no sound is being
            // produced yet.
            p.isPlaying || p.playWhenReady -> "playing"
            p.playbackState == Player.STATE_READY -> "paused"
            else -> "loading"
        }
        val positionSecs = p.currentPosition / 1000.0
        val duration = p.duration
        // Duration stays C.TIME_UNSET until it is known and is then sent as integer 0; otherwise
        // it is seconds as a double, so 185000 ms gives 185.0.
        val durationSecs: Any = if (duration == C.TIME_UNSET) 0 else duration / 1000.0
        return JSONObject()
            .put("status", status)
            .put("position", positionSecs)
            .put("duration", durationSecs)
            .put("buffering", p.playbackState == Player.STATE_BUFFERING && p.playWhenReady)
            .apply {
                // Absent values leave their keys out instead of writing null.
                itemId?.let { put("itemId", it) }
                title?.let { put("title", it) }
                subtitle?.let { put("subtitle", it) }
                lastError?.let { put("error", it) }
            }
    }

    private fun metadata(title: String, subtitle: String?) =
        MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(subtitle ?: "Personal Meditations")
            .build()

    /**
     * Does nothing without a player or a current item; index 0 is used because load only ever sets
     * one item.
     */
    private fun applyMetadata(title: String, subtitle: String?) {
        val p = player ?: return
        val item = p.currentMediaItem ?: return
        p.replaceMediaItem(0, item.buildUpon().setMediaMetadata(metadata(title, subtitle)).build())
    }

    private fun pushState() {
        // The safe call skips building the snapshot when no listener is set.
        onState?.invoke(snapshot())
    }
}
