package com.norvatra.cardionet.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.norvatra.cardionet.R

/**
 * Plays raw/ambulance in a loop on the given stream type until stopSound; one player at a time.
 */
@SuppressLint("StaticFieldLeak")
object NotificationSoundController {
    /**
     * Holds the application context, so this singleton never keeps an Activity alive.
     */
    private var context: Context? = null
    private var mediaPlayer: MediaPlayer? = null

    fun setContext(context: Context) {
        this.context = context.applicationContext
    }

    fun playSound(streamType: Int) {
        // Stopping first means a repeated call never leaves an earlier player looping.
        stopSound()
        // Plays nothing until setContext has been called.
        val context = context ?: return
        val attributes = AudioAttributes.Builder().setLegacyStreamType(streamType).build()
        val sessionId = (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).generateAudioSessionId()
        // create returns null when the sound cannot be prepared; then nothing plays.
        mediaPlayer = MediaPlayer.create(context, R.raw.ambulance, attributes, sessionId)?.apply {
            isLooping = true
            start()
        }
    }

    fun stopSound() {
        mediaPlayer?.apply {
            // Release always happens. The player is then cleared so that a later stopSound does
            // nothing.
            if (isPlaying) stop()
            release()
        }
        mediaPlayer = null
    }
}
