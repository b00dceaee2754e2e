package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import kotlin.comparisons.compareBy

// Lists live categories sorted by their saved customisation, with a header, a back button and a panel.
@Composable
fun CategoriesScreen(vm: AppViewModel, nav: NavHostController) {
    val cats by vm.liveCategories.collectAsStateWithLifecycle()
    val customizations by vm.categoryCustomizations.collectAsStateWithLifecycle()
    val custom = vm.customCategories.collectAsStateWithLifecycle()
    // Plain remember keeps the search text across recompositions but drops it when the screen
    // leaves composition.
    val search = remember { mutableStateOf("") }
    // Passed on as the State itself rather than its value, so the read happens inside listContent.
    val custMap = remember(customizations) { customizations.associateBy { it.categoryId } }

    // Saved sort order first, then the custom name or the original name
    val sortedCats = remember(cats, customizations) {
        // Uncustomised categories count as sort order 0, so they sit among those saved at 0,
        // ordered by name; a category saved at -1 comes before both.
        cats.sortedWith(compareBy({ custMap[it.categoryId]?.sortOrder ?: 0 }, { custMap[it.categoryId]?.customName ?: it.name }))
    }

    Column(Modifier.fillMaxSize().padding(30.dp, 24.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { TvPageHeader("Categorias / Minha TV", "Selecione uma categoria para renomear ou alterar sua visibilidade."); Spacer(Modifier.weight(1f)); FocusButton("Voltar") { nav.popBackStack() } }
        Spacer(Modifier.height(14.dp))
        TvPanel(Modifier.fillMaxWidth()) { panelContent(vm, search, this) }
        Spacer(Modifier.height(14.dp))
        // Weight gives the list only the height left under the panel, so it scrolls instead of
        // pushing past the screen.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { listContent(sortedCats, custom, nav, custMap, this) }
    }
}
