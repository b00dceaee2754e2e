package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvListItem

import kotlinx.coroutines.CoroutineScope

/**
 * Item content for a lazy list of move targets. The index must be below items.size, because
 * items[index] throws otherwise.
 */
class VariantMoveItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val variant: ChannelVariantEntity,
    private val nav: NavHostController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val it = items[index]
        TvListItem(
            title = it.displayName,
            subtitle = "Mover esta variante para o canal",
            logoUrl = it.logoUrl,
            modifier = Modifier.fillMaxWidth(),
            height = 86.dp,
            onClick =
                remember(scope, vm, variant, it, nav) {
                    // Also keyed on the target row, so a slot reused for another index builds a
                    // new action instead of moving the variant to the previous channel.
                    VariantMoveAction(
                        scope = scope,
                        vm = vm,
                        variant = variant,
                        target = it,
                        nav = nav,
                    )
                },
        )
    }
}
