/*
 * A profile content-type function that ignores the profile and always returns null.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity

private object NullProfileContentType : (UserProfileEntity) -> Nothing? {
    override fun invoke(item: UserProfileEntity) = null
}
