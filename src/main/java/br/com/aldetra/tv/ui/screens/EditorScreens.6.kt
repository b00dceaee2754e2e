package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel
import kotlinx.coroutines.CoroutineScope

private fun clearEditedValue(state: MutableState<String?>) {
    setEditedValue(state, null)
}

private fun resetCodecPreference(state: MutableState<String?>) {
    setCodecPreference(state, null)
}

private fun selectCodecPreference(
    preference: CodecPreference,
    state: MutableState<String?>,
) {
    // The enum constant's name is the string written to the state, so renaming a CodecPreference
    // constant changes the value set here.
    setCodecPreference(state, preference.name)
}

@Composable
private fun LazyItemScope.CategoryRow(
    categoriesState: State<List<CustomCategoryEntity>>,
    scope: CoroutineScope,
    model: AppViewModel,
    entity: CanonicalChannelEntity,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        categoryRowItems(categoriesState, scope, model, entity)
    }
}

private fun LazyListScope.categoryRowItems(
    categoriesState: State<List<CustomCategoryEntity>>,
    scope: CoroutineScope,
    model: AppViewModel,
    entity: CanonicalChannelEntity,
) {
    // The title is the row's first item, so it scrolls away with the chips.
    item { SectionTitle("Categorias") }
    // Categories whose id ends with ":my-tv" are left out of the row.
    val categories = getCategories(categoriesState).filter { !it.id.endsWith(":my-tv") }
    items(categories, key = categoryKey) { category ->
        CategoryToggleChip(category, scope, model, entity)
    }
}

/**
 * Compose requires item keys to be unique within the list, so two categories with the same id
 * would make the row throw.
 */
private val categoryKey: (CustomCategoryEntity) -> Any = { it.id }

@Composable
private fun LazyItemScope.VariantsTitle(variantsState: State<List<ChannelVariantEntity>>) {
    SectionTitle("Variantes (" + getVariants(variantsState).size + ")")
}

/**
 * Variant ids must be unique for the same reason; a duplicate key makes the lazy list throw.
 */
private val variantKey: (ChannelVariantEntity) -> Any = { it.id }

@Composable
private fun VariantEditorRow(
    vm: AppViewModel,
    nav: NavHostController,
    v: ChannelVariantEntity,
    allowMove: Boolean = true,
) {
    // Coroutines launched from this scope are cancelled when the row leaves composition.
    val scope = rememberCoroutineScope()
    // Starts false and is reset whenever the row is recomposed from scratch.
    val toggleState = remember { mutableStateOf(false) }
    TvPanel(modifier = Modifier.fillMaxWidth()) {
        VariantEditorRowContent(v, scope, vm, toggleState, nav, allowMove)
    }
}

private fun isToggled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setToggled(
    state: MutableState<Boolean>,
    z: Boolean,
) {
    state.value = z
}
