package com.elromex.machtlove.ui.profile

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Progress
import com.elromex.machtlove.data.Store
import com.elromex.machtlove.data.TaskItem
import com.elromex.machtlove.data.friendly
import com.elromex.machtlove.ui.common.brl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Resgate do bônus da tarefa: marca o item em "claiming" enquanto a chamada roda,
// exibe o sucesso ou o erro e recarrega o progresso e os dados do usuário.
internal class TaskClaimAction(
    private val item: TaskItem,
    private val scope: CoroutineScope,
    private val claiming: MutableState<Int?>,
    private val show: (String) -> Unit,
    private val p: MutableState<Progress?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the item shows as claiming right away. Only one id is held, so
        // a second claim replaces it.
        claiming.value = item.id
        scope.launch {
            runCatching { Api.service.claim(item.id) }
                .onSuccess { r ->
                    show("Bônus de ${brl(r.rewardCents)} e ${r.xp} XP resgatados!")
                    // Progress and user data are reloaded only after a successful claim.
                    tasksScreenLoad(p, show); Store.refreshMe()
                }.onFailure { show(it.friendly()) }
            // Cleared after both success and failure, so the item never stays marked.
            claiming.value = null
        }
    }
}
