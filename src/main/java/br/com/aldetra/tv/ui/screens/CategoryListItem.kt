/*
 * Renders one category row of a lazy list as a focusable button. The row only reads shared state:
 * category.value decides which row is selected and which one holds the focus requester. Clicks go
 * to CategoryRequestClick, which gets the same MutableState holders, and pressing right switches
 * the side panel.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.components.FocusButton

// One row of the category list; locked categories get a padlock prefix.
internal class CategoryListItem(
    private val items: List<Any?>,
    private val lockedCategoryIds: Set<String>,
    private val category: MutableState<String>,
    private val focusedItemId: MutableState<String>,
    private val categoryFocusRequester: FocusRequester,
    private val pendingProtectedCategory: MutableState<String>,
    private val panel: MutableState<CatalogSidePanel>,
    private val pendingListFocus: MutableState<Boolean>,
    private val categoryTransitionReady: MutableState<Boolean>,
    private val pendingScrollTop: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items must hold only VodCategoryEntity values at list positions; any other element makes
        // this cast throw.
        val entity = items[index] as VodCategoryEntity
        val label = (if (entity.categoryId in lockedCategoryIds) "🔒 " else "") + entity.name
        // The handler is kept across recompositions and rebuilt only when one of the four remember
        // keys changes; the other state holders are captured when it is built.
        val onCategoryClick = remember(lockedCategoryIds, category, focusedItemId, entity) { CategoryRequestClick(entity, lockedCategoryIds, pendingProtectedCategory, category, panel, pendingListFocus, categoryTransitionReady, focusedItemId, pendingScrollTop) }
        // Only the selected row gets categoryFocusRequester, so requesting focus lands on the
        // current category; every other row passes null.
        FocusButton(
            text = label,
            onClick = onCategoryClick,
            modifier = Modifier.fillMaxWidth(),
            selected = category.value == entity.categoryId,
            focusRequester = if (category.value == entity.categoryId) categoryFocusRequester else null,
            onRight = remember { SelectLettersPanel(panel) },
            enabled = true,
        )
    }
}
