package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class ClearServerRegion(
    private val vm: AppViewModel,
    private val server: ServerProfileEntity
) : suspend (CoroutineScope) -> Unit
{
    // Runs in the caller's coroutine; null removes the stored region for server.id.
    override suspend fun invoke(scope: CoroutineScope)
    {
        vm.container.library.setServerRegion(server.id, null)
    }
}
