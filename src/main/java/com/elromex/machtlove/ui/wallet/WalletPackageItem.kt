/*
 * Renders one card in a lazy package list, showing the coin amount, an optional bonus percentage,
 * and either the BRL price or a spinner while that package is being bought. The card's state comes
 * in through the MutableState holders it is given. The row reads buying, methods and packages, and
 * it writes only picking, when the card is tapped.
 */
package com.elromex.machtlove.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.elromex.machtlove.data.Package
import com.elromex.machtlove.ui.common.Coins
import com.elromex.machtlove.ui.common.brl
import com.elromex.machtlove.ui.theme.online
import com.elromex.machtlove.ui.theme.pink

import kotlinx.coroutines.CoroutineScope

/**
 * The index selects from items, while the bonus baseline is read from the separate packages state
 * list.
 */
private class WalletPackageItem(
    private val items: List<Package>,
    private val coroutineScope: CoroutineScope,
    private val show: (String) -> Unit,
    private val buying: MutableState<Int?>,
    private val methods: MutableState<List<String>?>,
    private val picking: MutableState<Package?>,
    private val order: MutableState<Any?>,
    private val packages: MutableState<List<Package>>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Any non-null buying id disables the click on every row, not just the row being bought.
        val isBuying = buying.value != null
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f), RoundedCornerShape(16.dp))
                .clickable(enabled = !isBuying, onClick = {
                    if (!methods.value.isNullOrEmpty()) {
                        picking.value = p
                    }
                })
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Coins(p.coins, suffix = " moedas")
                // Bonus is measured against the coins-per-cent rate of the first package
                val best = packages.value.firstOrNull()
                val bestRatio = best?.let { it.coins.toDouble() / it.priceCents } ?: 0.0
                // Example: a first package of 100 coins for 1000 cents gives 0.1 coins per cent. A
                // package of 500 coins for 4000 cents then gives 500/(4000*0.1)=1.25, so the bonus
                // is 25. toInt truncates any fraction.
                val bonus = if (bestRatio > 0) {
                    ((p.coins / (p.priceCents * bestRatio) - 1) * 100).toInt()
                } else 0
                // Only positive bonuses are shown, so the baseline package itself and any package
                // at a worse rate show no bonus line.
                if (bonus > 0) Text(
                    "+$bonus% de bônus",
                    color = online,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The spinner replaces the price only in the row whose id matches buying; every other
            // row keeps its price.
            if (buying.value == p.id) CircularProgressIndicator(Modifier.height(24.dp)) else Text(
                brl(p.priceCents),
                color = pink,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
