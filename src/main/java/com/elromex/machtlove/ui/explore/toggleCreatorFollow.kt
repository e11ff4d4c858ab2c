/*
 * Flips the creator's following flag by calling unfollow when it is set and follow when it is not.
 * On success it writes an updated copy into state. On failure state is left as it was and the
 * error's friendly text is shown.
 */
package com.elromex.machtlove.ui.explore

import androidx.compose.runtime.MutableState
import com.elromex.machtlove.data.Api
import com.elromex.machtlove.data.Creator
import com.elromex.machtlove.data.friendly

internal suspend fun toggleCreatorFollow(creator: Creator, state: MutableState<Creator?>, show: (String) -> Unit) {
    val result = runCatching { if (creator.following) Api.service.unfollow(creator.id) else Api.service.follow(creator.id) }
    // The count moves with the flag. With following true and 10 followers, the result has false
    // and 9; with false and 10, it has true and 11. The copy is built from the passed creator, not
    // from state.value.
    if (result.isSuccess) state.value = creator.copy(followers = creator.followers + if (creator.following) -1 else 1, following = !creator.following)
    result.exceptionOrNull()?.let { show(it.friendly()) }
}
