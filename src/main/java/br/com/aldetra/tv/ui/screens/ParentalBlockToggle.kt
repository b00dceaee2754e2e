package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.ui.AppViewModel

private suspend fun toggleParentalBlock(
    vm: AppViewModel,
    p: String,
    type: String,
    itemId: String,
    blocked: MutableState<Boolean>
) {
    // The state takes the value toggleBlocked returns instead of negating locally.
    blocked.value = vm.container.library.toggleBlocked(p, type, itemId)
}
