package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope

// Row of the region list; marks the profile's preferred region as selected.
class SettingsServerRegionItem(
    private val items: List<String>,
    private val itemScope: CoroutineScope,
    private val vm: AppViewModel,
    private val entity: ServerProfileEntity,
) {
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        index: Int,
    ) {
        val region = items[index]
        val onClick =
            remember(itemScope, vm, entity, region) {
                SettingsRegionClick(itemScope, vm, entity, region)
            }
        FocusButton(
            text = region,
            onClick = onClick,
            selected = entity.preferredRegion == region,
        )
    }
}
