package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class ClearServerEpg(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity
) : suspend (CoroutineScope) -> Unit
{
    // Suspends in the caller's coroutine until clearEpg for server.id returns; nothing is launched
    // separately.
    override suspend fun invoke(scope: CoroutineScope)
    {
        vm.container.library.clearEpg(server.id)
    }
}
