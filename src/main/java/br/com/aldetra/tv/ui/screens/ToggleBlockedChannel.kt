package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel

private suspend fun toggleBlockedChannel(
    vm: AppViewModel,
    p: String,
    c: CanonicalChannelEntity,
    blocked: MutableState<Boolean>,
) {
    // The state takes whatever toggleBlocked returns instead of flipping its own value.
    blocked.value = vm.container.library.toggleBlocked(p, "LIVE", c.id)
}
