package com.dratavan.app.audio

import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Сервис фонового воспроизведения на [androidx.media3.session.MediaSessionService].
 * Сам `ExoPlayer`/`MediaSession` здесь не создаёт — берёт сессию из
 * [MeditationPlayer], так что и сервис, и остальное приложение управляют
 * одним и тем же плеером.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The service takes the shared session rather than creating its own, so notification
        // controls drive the same player as the app.
        session = MeditationPlayer.ensureSession(this)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        // Only the reference is dropped. The session and player stay owned by MeditationPlayer and
        // are not released here.
        session = null
        super.onDestroy()
    }
}
