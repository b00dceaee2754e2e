package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.ui.AppViewModel

/**
 * Holds the session key so the unlock callback needs no arguments.
 */
private class UnlockParentalSession6(
    private val vm: AppViewModel,
    private val parentalAdminSessionKey: String,
) : () -> Unit {
    /**
     * Each call unlocks using the key captured at construction time.
     */
    override fun invoke() = vm.unlockParentalSession(parentalAdminSessionKey)
}
