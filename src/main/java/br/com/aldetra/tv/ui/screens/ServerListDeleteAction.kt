/*
 * Long-click action that only writes its server into the shared deleteCandidate state; it removes
 * nothing itself.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState

import br.com.aldetra.tv.database.ServerProfileEntity

internal class ServerListDeleteAction(
    private val server: ServerProfileEntity,
    private val deleteCandidate: MutableState<ServerProfileEntity?>
) : ()->Unit {
    override fun invoke() {
        deleteCandidate.value = server
    }
}
