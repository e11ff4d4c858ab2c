/*
 * Saves and restores live effect settings in the private "efeitos" preferences: load rebuilds a
 * Beauty and LiveStyle pair, and save writes back the same keys.
 */
package com.elromex.machtlove.ui.live

import android.content.Context
import com.elromex.machtlove.call.Beauty
import com.elromex.machtlove.call.LiveStyle

/** Persiste a preferência de efeitos ao vivo (beleza + estilo). */
object EffectPrefs {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("efeitos", Context.MODE_PRIVATE)

    fun load(ctx: Context): Pair<Beauty, LiveStyle> {
        // On a missing key, smooth and white take a default Beauty's values, while thin, eye, lips
        // and blush take 0.
        val d = Beauty()
        val p = prefs(ctx)
        val b = Beauty(
            smooth = p.getFloat("smooth", d.smooth),
            white = p.getFloat("white", d.white),
            thin = p.getFloat("thin", 0f),
            eye = p.getFloat("eye", 0f),
            lips = p.getFloat("lips", 0f),
            blush = p.getFloat("blush", 0f),
        )
        // If the stored style name is unknown, valueOf throws and runCatching returns NATURAL
        // instead.
        val s = runCatching { LiveStyle.valueOf(p.getString("style", LiveStyle.NATURAL.name)!!) }
            .getOrDefault(LiveStyle.NATURAL)
        return b to s
    }

    fun save(ctx: Context, b: Beauty, st: LiveStyle) {
        // The keys must match those read in load; apply writes asynchronously.
        prefs(ctx).edit()
            .putFloat("smooth", b.smooth).putFloat("white", b.white)
            .putFloat("thin", b.thin).putFloat("eye", b.eye).putFloat("lips", b.lips)
            .putFloat("blush", b.blush)
            .putString("style", st.name).apply()
    }
}
