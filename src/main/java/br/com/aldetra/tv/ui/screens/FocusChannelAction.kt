package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.database.CanonicalChannelEntity

class FocusChannelAction(
    private val c: CanonicalChannelEntity,
    private val focusedChannelIdState: MutableState<String>,
    private val listFocusedState: MutableState<Boolean>
) : () -> Unit {
    /**
     * Records this channel as focused first, then flags the channel list as holding focus.
     */
    override fun invoke() {
        setFocusedChannelId(focusedChannelIdState, c.id)
        setListFocused(listFocusedState, true)
    }
}
