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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import kotlinx.coroutines.flow.flowOf

private data class AdultSubcategoryRow(
    val id: String,
    val title: String,
    val subtitle: String,
    val enabled: Boolean,
)

@Composable
fun AdultContentScreen(vm: AppViewModel, nav: NavHostController) {
    val activeProfile by vm.activeProfile.collectAsStateWithLifecycle()
    val activeServer by vm.activeServer.collectAsStateWithLifecycle()
    val liveCategories by vm.liveCategories.collectAsStateWithLifecycle()
    val customCategories by vm.customCategories.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    /**
     * Keyed on the server id so the category flow is rebuilt only when the server changes. Without
     * a server, an empty-list flow keeps the screen valid.
     */
    val vodCategoriesFlow = remember(activeServer?.id) {
        activeServer?.let { vm.container.library.movieCategories(it.id) } ?: flowOf(emptyList())
    }
    val seriesCategoriesFlow = remember(activeServer?.id) {
        activeServer?.let { vm.container.library.seriesCategories(it.id) } ?: flowOf(emptyList())
    }
    val vodCategories by vodCategoriesFlow.collectAsState(initial = emptyList())
    val seriesCategories by seriesCategoriesFlow.collectAsState(initial = emptyList())
    // Catch-all pseudo categories such as "todos" / "all" are not offered for blocking
    val filteredVodCategories = remember(vodCategories) {
        // Names are trimmed and lowercased before the exact set match, so " All " is dropped but
        // "All Movies HD" stays.
        vodCategories.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all movies", "todos os filmes") }
    }
    val filteredSeriesCategories = remember(seriesCategories) {
        seriesCategories.filter { it.name.trim().lowercase() !in setOf("todos", "todas", "all", "all series", "todas as séries", "todas as series") }
    }
    val channelCustomizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    val pinManager = vm.container.pinManager
    val context = LocalContext.current
    val technical by vm.technical.collectAsStateWithLifecycle()
    val parentalUnlocks by vm.parentalSessionUnlocks.collectAsStateWithLifecycle()
    /**
     * The unlock key is per profile, with "default" used when no profile is active, so an unlock
     * in one profile does not carry over to another.
     */
    val parentalKey = remember(activeProfile?.id) { "${activeProfile?.id ?: "default"}:PARENTAL_ADMIN" }
    val parentalUnlocked = parentalKey in parentalUnlocks
    /**
     * Read once when first composed and not refreshed by recomposition. It changes only where this
     * state is reassigned.
     */
    var hasPin by remember { mutableStateOf(pinManager.hasPin()) }
    var newPin by remember { mutableStateOf("") }
    var confirmPin by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    val customizationByLogicalId = remember(channelCustomizations) {
        channelCustomizations.associateBy { it.logicalChannelId }
    }
    val channels = live
    /**
     * A blank or whitespace-only query returns the channel list unchanged. Otherwise a channel
     * matches on its custom name or its original display name.
     */
    val filteredChannels = remember(channels, search, customizationByLogicalId) {
        val query = search.trim()
        if (query.isBlank()) {
            channels
        } else {
            channels.filter { channel ->
                val customization = customizationByLogicalId[channel.id]
                (customization?.customName ?: channel.displayName).contains(query, ignoreCase = true) ||
                    channel.displayName.contains(query, ignoreCase = true)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader("Conteúdos adultos", "Defina o PIN e escolha categorias de TV, filmes e séries que exigirão desbloqueio.")
            Spacer(Modifier.weight(1f))
            FocusButton(
                "Voltar",
                onClick = {
                    nav.popBackStack()
                },
            )
        }
        Spacer(Modifier.height(16.dp))
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 30.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                TvInfoPanel(
                    "Busca de categorias e subcategorias",
                    "Encontre rapidamente a categoria que deseja marcar ou desmarcar como adulta, incluindo categorias convertidas em subcategorias.",
                )
            }
            item {
                SimpleTextField(
                    value = search,
                    onValueChange = { search = it },
                    label = "Buscar categorias e subcategorias",
                    keyboardType = KeyboardType.Text,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Sorted by kind name, then sortOrder within a kind. This search uses the raw text,
            // untrimmed, unlike the channel filter above.
            val visibleLiveCategories = liveCategories
                .sortedWith(compareBy({ it.kind.name }, { it.sortOrder }))
                .filter { category ->
                    search.isBlank()
                        || category.name.contains(search, ignoreCase = true)
                        || category.kind.name.contains(search, ignoreCase = true)
                }
            // Used only to decide on the empty-state panel. Category rows can still be listed
            // while this is empty, so both may appear together.
            val visibleSubcategoryRows = visibleLiveCategories.flatMap { category ->
                category.subcategories.filter { subcategory ->
                    search.isBlank()
                        || subcategory.name.contains(search, ignoreCase = true)
                        || category.name.contains(search, ignoreCase = true)
                }
            }
            item {
                TvInfoPanel(
                    "Controle por categoria de TV",
                    "Clique em qualquer categoria ou subcategoria para marcar ou desmarcar conteúdo adulto.",
                )
            }
            // Each visible category gives one row for itself, followed by its matching
            // subcategories in sortOrder.
            val rowsToShow = visibleLiveCategories.flatMap { category ->
                    val categoryChannels = channelsForCategory(category, filteredChannels, customCategories, customizationByLogicalId, true)
                    buildList {
                        // The category's own row uses the id "<categoryId>:default" when toggling,
                        // rather than the bare category id the movie and series rows pass.
                        add(AdultSubcategoryRow(
                            id = "${category.id}:default",
                            title = category.name,
                            subtitle = "${categoryChannels.size} TVs · ${if (category.adult) "Conteúdo adulto ativo" else "Conteúdo normal"}",
                            enabled = category.adult,
                        ))
                        addAll(
                            category.subcategories
                                .sortedBy { it.sortOrder }
                                .filter { subcategory ->
                                    search.isBlank()
                                        || subcategory.name.contains(search, ignoreCase = true)
                                        || category.name.contains(search, ignoreCase = true)
                                }
                                .map { subcategory ->
                                    val count = filteredChannels.count { channel ->
                                        subcategory.id in channel.customSubcategoryIds
                                    }
                                    AdultSubcategoryRow(
                                        id = subcategory.id,
                                        title = "${category.name} > ${subcategory.name}",
                                        subtitle = "$count TVs · ${if (subcategory.adult) "Conteúdo adulto ativo" else "Conteúdo normal"}",
                                        enabled = subcategory.adult,
                                    )
                                },
                        )
                    }
                }
            // One lazy item per row, with no stable keys, so items are matched by position when
            // the list changes.
            rowsToShow.forEach { row ->
                item {
                    FocusButton(
                        text = "${row.title}\n${row.subtitle}",
                        onClick = { vm.toggleCategoryAdult(row.id, !row.enabled) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Shown whenever no subcategory matches, including when there is no search and simply
            // no subcategories exist.
            if (visibleSubcategoryRows.isEmpty()) {
                item {
                    TvInfoPanel(
                        title = "Nenhuma subcategoria encontrada",
                        body = "A busca não encontrou uma categoria ou subcategoria de TV com esse termo.",
                    )
                }
            }
            item {
                TvInfoPanel(
                    "Controle por categoria de filmes",
                    "Cada seção possui seu próprio botão já expandido.",
                )
            }
            // Movie and series categories are not narrowed by the search field. Only the catch-all
            // names filtered above are hidden.
            filteredVodCategories.forEach { category ->
                item {
                    FocusButton(
                        text = "${category.name}\n${if (category.adult) "Conteúdo adulto ativo" else "Conteúdo normal"}",
                        onClick = { vm.toggleCategoryAdult(category.id, !category.adult) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            item {
                TvInfoPanel(
                    "Controle por categoria de séries",
                    "A lista fica aberta assim que a aba é exibida e o usuário pode navegar diretamente entre os botões.",
                )
            }
            filteredSeriesCategories.forEach { category ->
                item {
                    FocusButton(
                        text = "${category.name}\n${if (category.adult) "Conteúdo adulto ativo" else "Conteúdo normal"}",
                        onClick = { vm.toggleCategoryAdult(category.id, !category.adult) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
