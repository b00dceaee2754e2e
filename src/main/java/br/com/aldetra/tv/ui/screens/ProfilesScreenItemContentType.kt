package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.UserProfileEntity

// Maps a list index to the content type of the profile at that position.
class ProfilesScreenItemContentType(
    private val contentType: (UserProfileEntity) -> Any?,
    private val items: List<UserProfileEntity>
) : (Int) -> Any?
{
    /**
     * items[index] throws IndexOutOfBoundsException when index is outside 0 until items.size.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
