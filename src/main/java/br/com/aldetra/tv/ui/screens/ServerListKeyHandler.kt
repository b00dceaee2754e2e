/*
 * Moves focus to passwordFocus on an Up key press.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class ServerListKeyHandler(private val passwordFocus: FocusRequester) : (KeyEvent)->Boolean {
    /**
     * Only KeyDown matches, so the later KeyUp returns false; true marks the event consumed.
     */
    override fun invoke(event: KeyEvent) = if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) { passwordFocus.requestFocus(); true } else false
}
