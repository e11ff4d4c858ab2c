package com.elromex.machtlove.call

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.pixpark.gpupixel.GPUPixel

/**
 * Liga os efeitos AR (GPUPixel) com tolerância a falha: se a inicialização falhar, o app
 * segue funcionando SEM efeitos (chamada normal). Uma tentativa marcada como "testando"
 * que não foi concluída vira "bloqueado" no próximo init, e os efeitos não são tentados de novo.
 */
object GpuEffects {
    @Volatile var ready = false
        private set
    @Volatile var blocked = false
        private set
    @Volatile var faceBlocked = false
        private set

    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) {
        if (ready || blocked) return
        val p = ctx.getSharedPreferences("gpu_efeitos", Context.MODE_PRIVATE).also { prefs = it }
        // Limpa bloqueios antigos uma vez quando a versão das preferências muda.
        if (p.getInt("versao", -1) != 6) {
            // clear() also removes "bloqueado" and "rosto_bloqueado", so changing this number
            // re-enables effects once on every device.
            p.edit().clear().putInt("versao", 6).apply()
        }
        // Se a tentativa anterior ficou em "testando" ou já está bloqueada, não tenta
        // de novo — fica só a chamada normal.
        if (p.getBoolean("testando", false) || p.getBoolean("bloqueado", false)) {
            // The block is permanent. "testando" is reset so only "bloqueado" keeps it.
            p.edit().putBoolean("bloqueado", true).putBoolean("testando", false).apply()
            blocked = true
            Log.w("GpuEffects", "efeitos desligados neste aparelho (falha anterior)")
            return
        }
        initFace()

        runCatching { GPUPixel.Init(ctx.applicationContext) }
            .onFailure { Log.w("GpuEffects", "GPUPixel indisponível neste aparelho", it) }
            .let { ready = it.isSuccess }
    }

    internal fun trying(on: Boolean) {
        // commit() writes synchronously, so the flag is already on disk if the process dies during
        // the attempt. With apply() the write could be lost and the crash would go undetected.
        prefs?.edit()?.putBoolean("testando", on)?.commit()
    }

    fun initFace() {
        // Does nothing until init() has stored the preferences.
        val p = prefs ?: return
        if (p.getBoolean("testando_rosto", false) || p.getBoolean("rosto_bloqueado", false)) {
            p.edit().putBoolean("rosto_bloqueado", true).putBoolean("testando_rosto", false).apply()
            faceBlocked = true
        }
    }

    internal fun tryingFace(on: Boolean) {
        prefs?.edit()?.putBoolean("testando_rosto", on)?.commit()
    }
}
