/*
 * Draws one server profile as a 300dp card: the index selects the profile, a click activates it
 * and resets navigation, and a long click records it in deleteCandidate.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvCard

class ServerListItem(
    private val items: List<ServerProfileEntity>,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val deleteCandidate: MutableState<ServerProfileEntity?>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, i: Int) {
                    val s = items[i]
                    TvCard(
                        title = s.name,
                        subtitle = listOfNotNull(s.status, s.baseUrl).joinToString(" · "),
                        modifier = Modifier.width(300.dp),
                        onClick = remember(vm, s, nav) { ServerListActivateAction(vm, s, nav) },
                        onLongClick = remember(s) { ServerListDeleteAction(s, deleteCandidate) }
                    )
                }
}
