/*
 * Loads one chime into a SoundPool in init() and plays it on demand, with state held in a single
 * shared object.
 */
package com.elromex.machtlove.call

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.elromex.machtlove.R

/** Plays the gift chime.
 *  play() does nothing until the sound has been loaded by init(). */
object GiftSound {
    private var pool: SoundPool? = null
    private var id = 0
    private var ready = false

    fun init(ctx: Context) {
        val p = SoundPool.Builder()
            .setMaxStreams(3)
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build()
        // Status 0 means the sample loaded; any other status leaves play() silent.
        p.setOnLoadCompleteListener { _, _, status -> ready = (status == 0) }
        id = p.load(ctx, R.raw.gift_chime, 1)
        pool = p
    }

    fun play() {
        // Plays at 0.9 volume on both channels, without looping, at normal rate.
        if (ready) pool?.play(id, 0.9f, 0.9f, 1, 0, 1f)
    }
}
