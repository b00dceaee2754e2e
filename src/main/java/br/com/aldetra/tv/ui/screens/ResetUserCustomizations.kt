package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import kotlinx.coroutines.CoroutineScope

internal class ResetUserCustomizations(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity
) : suspend (CoroutineScope) -> Unit
{
    // Suspends in the caller's coroutine; the reset is keyed by the profile captured at
    // construction.
    override suspend fun invoke(scope: CoroutineScope)
    {
        vm.container.library.resetCustomizations(profile.id)
    }
}
