package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetServerRegionLauncher(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val server: ServerProfileEntity,
    private val code: String
) : () -> Unit
{
    override fun invoke()
    {
        // Returns immediately; the write runs in scope and is cancelled if scope is cancelled
        // first.
        scope.launch {
            vm.container.library.setServerRegion(server.id, code)
        }
    }
}
