/*
 * Turns a per-profile key function into one taking an index; out-of-range indexes throw.
 */
package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity

private class ProfileKeyAt(
    private val key: ((UserProfileEntity) -> Any),
    private val items: List<UserProfileEntity>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
