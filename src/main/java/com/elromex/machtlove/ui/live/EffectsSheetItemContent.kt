package com.elromex.machtlove.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.elromex.machtlove.call.Beauty
import com.elromex.machtlove.call.LiveStyle

/** Renders one [StyleChip], selected when it is the current style; a tap applies that style. */
class EffectsSheetItemContent(
    private val items: List<LiveStyle>,
    private val currentStyle: LiveStyle,
    private val onChange: (Beauty, LiveStyle) -> Unit,
    private val beauty: Beauty,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        // Selection compares by equals with currentStyle; a tap passes the captured beauty
        // unchanged together with the tapped style.
        StyleChip(s, s == currentStyle) { onChange(beauty, s) }
    }
}
