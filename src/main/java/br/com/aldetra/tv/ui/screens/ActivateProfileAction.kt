package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Click action that activates the captured profile by its id.
 */
private class ActivateProfileAction(
    private val vm: AppViewModel,
    private val profile: UserProfileEntity
) : () -> Unit {
    override fun invoke() {
        vm.activateProfile(profile.id)
    }
}
