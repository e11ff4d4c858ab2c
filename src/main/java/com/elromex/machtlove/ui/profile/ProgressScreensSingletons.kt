/*
 * Fixed Portuguese texts for the progress screens are kept as composable lambdas in object vals,
 * each created once and reused. Most have a LazyItemScope receiver, so they can serve directly as
 * lazy-list item content. The two tab labels have no receiver. Secondary texts read
 * onSurfaceVariant and typography from MaterialTheme when composed. No state is shared and no call
 * order is required.
 */
package com.elromex.machtlove.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static texts and list items used by the progress screens.
internal object ProgressScreensSingletons {
  /**
   * This only displays the rule and computes nothing. As the text states it, R$ 25 earned in calls
   * plus R$ 5 in gifts would give 30 XP before task XP.
   */
  internal val xpHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "XP: R\$ 1 ganho em chamadas e presentes = 1 XP, mais o XP das tarefas.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
  }

  internal val noTasksInPeriod: @Composable LazyItemScope.() -> Unit = {
    Text("Nenhuma tarefa neste per\u00edodo.", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val rankingPrizesHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Pr\u00eamios pagos automaticamente \u00e0s 3 primeiras quando o per\u00edodo fecha. Pontos = ganhos em chamadas e presentes.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
  }

  /**
   * This is the only text here with its own padding, 16 dp on every side.
   */
  internal val emptyRanking: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Ningu\u00e9m pontuou ainda neste per\u00edodo. Seja a primeira!",
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val callsTabLabel: @Composable () -> Unit = {
    Text("Chamadas")
  }

  internal val giftsTabLabel: @Composable () -> Unit = {
    Text("Presentes")
  }

  internal val callsLoading: @Composable LazyItemScope.() -> Unit = {
    Text("Carregando\u2026")
  }

  internal val noCalls: @Composable LazyItemScope.() -> Unit = {
    Text("Nenhuma chamada ainda.", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  /**
   * This shows the same text as callsLoading but is a separate instance.
   */
  internal val giftsLoading: @Composable LazyItemScope.() -> Unit = {
    Text("Carregando\u2026")
  }

  internal val noGifts: @Composable LazyItemScope.() -> Unit = {
    Text("Nenhum presente ainda.", color = MaterialTheme.colorScheme.onSurfaceVariant)
  }
}
