package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController

import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton

class RegionScreenItem(private val items: List<String>, private val vm: AppViewModel, private val serverId: String, private val nav: NavHostController) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyGridItemScope, i: Int) {
                val region = items[i]
                // Keyed on every value the action captures, so a reused cell showing a different
                // region gets a new action instead of an old one.
                val onClick = remember(vm, serverId, region, nav) { RegionScreenActivateAction(vm, serverId, region, nav) }
                FocusButton(region, onClick, Modifier.fillMaxWidth())

    }
}
