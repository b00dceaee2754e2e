package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

private class VariantItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val isMyTvVirtual: Boolean,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be a ChannelVariantEntity, or this cast throws
        // ClassCastException.
        val v = items[index] as ChannelVariantEntity
        // Rows count as a real provider only when the list is not isMyTvVirtual.
        VariantEditorRow(vm, nav, v, isRealProvider = !isMyTvVirtual)
    }
}
