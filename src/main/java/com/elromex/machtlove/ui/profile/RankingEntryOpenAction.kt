/*
 * Calls onOpen with the held ranking entry's id when invoked without arguments.
 */
package com.elromex.machtlove.ui.profile

import com.elromex.machtlove.data.RankEntry

internal class RankingEntryOpenAction(
    private val onOpen: Function1<Int, Unit>,
    private val e: RankEntry,
) : Function0<Unit> {
    override fun invoke() = onOpen(e.id)
}
