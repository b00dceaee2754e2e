package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope

private class CategoryItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val c: CanonicalChannelEntity,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun invoke(scope2: LazyItemScope, index: Int) {
        // Every element of items must be a CustomCategoryEntity, or this cast throws.
        val cat = items[index] as CustomCategoryEntity
        FocusButton(
            text = cat.name,
            onClick = remember(scope, vm, cat, c) { CategoryClickAction(scope, vm, cat, c) }
        )
    }
}
