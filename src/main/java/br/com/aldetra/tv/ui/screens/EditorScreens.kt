/*
 * Provides the Compose screens for editing a live channel and its stream variants, merging two
 * channels, moving a variant to another channel and test-playing one variant. Each screen reads
 * from AppViewModel: the profile, category and live-channel flows are collected as state, and
 * one-off lookups go through container.library or the live DAO inside produceState or
 * LaunchedEffect. Channel-level choices (hidden, region, quality, codec, EPG override) stay in
 * local MutableState until Salvar writes them in a single customizeChannel call. The variant row's
 * edit buttons instead write at once through updateVariant with a copied entity, and the row
 * redraws when the variants flow emits. Save, merge and move launch their suspend work in a
 * composition-bound scope and pop the back stack only after that work returns, while the test
 * screen drives the container's shared player and stops playback when it leaves composition.
 */
package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.FocusChip
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Channel editor: loads the channel, its customization, EPG ids, variants and block state,
// then builds the editor list.
@Composable
fun ChannelEditorScreen(model: AppViewModel, controller: NavHostController, channelId: String) {
    // The profile is held as State rather than unwrapped, so the producers and click handlers
    // further down read whatever profile is active at the moment they run, not the one captured at
    // first composition.
    val profileState = model.activeProfile.collectAsStateWithLifecycle()
    val customCategoriesState = model.customCategories.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The channel stays null until library.channel returns; re-keying on channelId restarts the
    // lookup if this screen is reused for another id.
    val channelState = produceState<CanonicalChannelEntity?>(null, channelId) { value = model.container.library.channel(channelId) }
    // The variants flow is remembered per channelId so recomposition does not create a new flow
    // and restart collection; the list reads as empty until the first emission.
    val variants = remember(channelId) { model.container.library.variants(channelId) }
    val variantsState = variants.collectAsState(emptyList())
    // profileId is passed as a key to the customization producer below, so switching profile
    // reloads that profile's stored customization for this channel.
    val profileId = profileState.value?.id
    // With no active profile, or no stored row for this profile and channel, the value stays null
    // and every edit field below starts from its default (not hidden, automatic region, global
    // quality and codec, automatic EPG).
    val customizationState = produceState<ChannelCustomizationEntity?>(null, channelId, profileId) {
        // The active profile is read again when the producer runs
        value = profileState.value?.id?.let { model.container.database.liveDao().customization(it, channelId) }
    }
    // Everything after this line composes only once the channel is loaded; until then the screen
    // shows just the loading message and nothing below is remembered.
    val channel = channelState.value ?: return LoadingState("Abrindo editor...")
    // A channel whose mapping source is the My TV virtual source hides the merge actions, the
    // category section and the per-variant move button, and changes two explanatory texts.
    val isMyTvMode = channel.mappingSource == LibraryRepository.MY_TV_VIRTUAL
    val serverId = channel.serverId
    // The EPG id list is loaded per server and starts empty, which EpgPanel reports as no indexed
    // ids until the lookup returns.
    val epgState = produceState(emptyList<String>(), serverId) { value = model.container.library.availableEpgIds(serverId) }
    // Starts unblocked and is corrected by the effect below; the reset on profile or channel
    // change avoids showing the previous profile's state while the lookup runs.
    val blockedState = remember(profileId, channel.id) { mutableStateOf(false) }
    // The comparison with true turns a missing profile (null) into false, so with no profile the
    // channel is shown as unblocked.
    LaunchedEffect(profileId, channel.id) { blockedState.value = profileState.value?.id?.let { model.container.library.isBlocked(it, "LIVE", channel.id) } == true }
    val customization = customizationState.value
    val epgOverride = customization?.epgChannelId
    // Keyed on the stored override, so when the customization arrives after first composition the
    // field is reset to the stored id; an empty string here means automatic and is saved as null.
    val epgOverrideState = remember(channel.id, epgOverride) { mutableStateOf(epgOverride.orEmpty()) }
    val searchState = remember(channel.id) { mutableStateOf("") }
    // Like the EPG field, each of these four edit states is re-seeded when its stored value
    // changes, which also drops any unsaved edit to that one field at that moment.
    val hiddenState = remember(channel.id, customization?.hidden) { mutableStateOf(customization?.hidden == true) }
    val regionState = remember(channel.id, customization?.preferredRegion) { mutableStateOf(customization?.preferredRegion) }
    val qualityState = remember(channel.id, customization?.preferredQuality) { mutableStateOf(customization?.preferredQuality) }
    val codecState = remember(channel.id, customization?.preferredCodec) { mutableStateOf(customization?.preferredCodec) }
    val epgIds = epgState.value
    val searchText = searchState.value
    // A blank or whitespace-only query yields no results, so the id list appears only while the
    // user types; otherwise matching is case-insensitive substring on the trimmed text. For
    // example, 50 matching ids give the first 20 in the order availableEpgIds returned them.
    val filteredEpgIds = remember(epgIds, searchText) {
        val query = searchText.trim()
        if (query.isBlank()) emptyList()
        else epgIds.filter { it.contains(query, ignoreCase = true) }.take(20)
    }
    // The editor is one lazy list; buildEditorList adds the header, actions, panels, categories
    // and variant rows as separate items.
    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 28.dp, vertical = 22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        buildEditorList(
            isMyTvMode, channel, profileState, scope, model, hiddenState, regionState, qualityState, codecState, epgOverrideState, controller, variantsState, blockedState, searchState, filteredEpgIds, epgState, customCategoriesState,
        )
    }
}

private fun channelEditorScreenLambda12(state: MutableState<Boolean>): Boolean = state.value

private fun channelEditorScreenLambda13(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun channelEditorScreenLambda16(state: MutableState<String>): String = state.value

private fun channelEditorScreenLambda19(state: MutableState<String>): String = state.value

private fun channelEditorScreenLambda22(state: MutableState<Boolean>): Boolean = state.value

private fun channelEditorScreenLambda23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun channelEditorScreenLambda25(state: MutableState<String>): String = state.value

private fun channelEditorScreenLambda28(state: MutableState<String>): String = state.value

private fun channelEditorScreenLambda31(state: MutableState<String>): String = state.value

// Builds the channel editor's list: header with save and back buttons, action row with a hint,
// the edit sections, the optional category section and the channel's variants.
private fun LazyListScope.buildEditorList(
    isMyTvMode: Boolean,
    entity: CanonicalChannelEntity,
    profile: State<UserProfileEntity?>,
    scope: CoroutineScope,
    model: AppViewModel,
    hidden: MutableState<Boolean>,
    region: MutableState<String?>,
    quality: MutableState<String?>,
    codec: MutableState<String?>,
    epgOverride: MutableState<String>,
    controller: NavHostController,
    variants: State<List<ChannelVariantEntity>>,
    blocked: MutableState<Boolean>,
    search: MutableState<String>,
    filteredEpgIds: List<String>,
    epgIds: State<List<String>>,
    customCategories: State<List<CustomCategoryEntity>>,
) {
        // The header item combines the page title, a subtitle with the live variant count and the
        // Salvar and Voltar buttons.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TvPageHeader(
                    title = "Editar canal",
                    subtitle = buildString {
                        append(entity.displayName)
                        append(" · ")
                        // The count is read from the variants state on each recomposition, so it
                        // follows merges and unmerges without reloading the screen.
                        append(readChannelVariants(variants).size)
                        append(" variantes")
                        if (isMyTvMode) append(" · Minha TV")
                    },
                )
                // The weighted spacer pushes the two buttons to the right edge of the row.
                Spacer(Modifier.weight(1f))
                // Save does nothing while the profile state is still null. The save is launched in
                // the passed scope, so the click handler returns at once and navigation happens
                // inside customizeChannelAndClose.
                FocusButton(
                    text = "Salvar",
                    onClick = {
                        readUserProfile(profile)?.id?.let { profileId ->
                            scope.launch {
                                customizeChannelAndClose(
                                    model,
                                    profileId,
                                    entity,
                                    controller,
                                    hidden,
                                    region,
                                    quality,
                                    codec,
                                    epgOverride,
                                )
                            }
                        }
                    },
                )
                // Voltar pops without saving, so any unsaved change held in the edit states is
                // discarded.
                Spacer(Modifier.width(8.dp))
                FocusButton(
                    text = "Voltar",
                    onClick = { controller.popBackStack() },
                )
            }
        }
        // The action row is its own item so the channel actions scroll horizontally without moving
        // the rest of the editor.
        item {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // isMyTvMode is passed as the hide flag, so My TV channels get only Favoritar and
                // the block control.
                channelActionItems(
                    isMyTvMode,
                    controller,
                    entity,
                    scope,
                    model,
                    variants,
                    profile,
                    blocked,
                    this,
                )
            }
            // The hint text changes with the mode, explaining either that variants are automatic
            // server sources or that merging keeps the original stream.
            Text(
                if (isMyTvMode) "Este canal é controlado pela Minha TV; as variantes abaixo são fontes automáticas do servidor." else "Mesclar reúne outro canal como variante deste canal sem apagar o stream original.",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The EPG panel with the hide toggle comes before the region, quality and codec overrides in
        // the list.
        item {
            // Each panel is wrapped in a full-width TvPanel inside its own list item.
            EditorPanelItem {
                EpgPanel(
                    search,
                    epgOverride,
                    filteredEpgIds,
                    isMyTvMode,
                    hidden,
                    epgIds,
                )
            }
        }
        item {
            EditorPanelItem {
                // These three states are only written locally here; they reach storage only
                // through Salvar.
                ChannelPreferencesContent(
                    region,
                    quality,
                    codec,
                )
            }
        }
        // The category section is left out for My TV channels and when every custom category is a
        // My TV one, so an empty chip row never appears.
        if (!isMyTvMode && readCustomCategories(customCategories).any { !it.id.endsWith(":my-tv") }) {
            item {
                CategoryRow(
                    customCategories,
                    scope,
                    model,
                    entity,
                )
            }
        }
        // The title shows the same variant count as the header subtitle.
        item {
            VariantsTitle(variants)
        }
        // Rows are keyed by variantKey, so a variant keeps its row state when
        // the list reorders. Lazy lists reject duplicate keys, so that key must be unique per
        // variant.
        items(
            items = readChannelVariants(variants),
            key = variantKey,
        ) { variant ->
            VariantEditorRow(
                model,
                controller,
                variant,
                !isMyTvMode,
            )
        }
        // A final spacer item keeps the last variant row from touching the bottom edge of the
        // list.
        item {
            editorBottomSpacer()
        }
    }

// Channel action buttons placed in the editor's lazy row; merge actions are skipped when hidden,
// and blocking needs a configured PIN.
private fun channelActionItems(
    hideMergeActions: Boolean,
    controller: NavHostController,
    entity: CanonicalChannelEntity,
    scope: CoroutineScope,
    model: AppViewModel,
    variants: State<List<ChannelVariantEntity>>,
    profileState: State<UserProfileEntity?>,
    lockState: MutableState<Boolean>,
    lazyRow: LazyListScope
) {
    // When merge actions are hidden only the favorite and block items are added, so the row has
    // two buttons instead of four.
    if (!hideMergeActions) {
        lazyRow.item {
            // Merging is a separate screen reached through the merge route with this channel's id
            // as the target.
            FocusButton("Mesclar com outro canal", { controller.navigate(Routes.merge(entity.id)) })
        }
        lazyRow.item {
            // Unmerge is enabled only with more than one variant; the result is not awaited by the
            // UI, which updates when the variants flow emits.
            FocusButton(
                "Desmesclar",
                { scope.launch { model.container.library.unmergeChannel(entity.id) } },
                enabled = readChannelVariants(variants).size > 1
            )
        }
    }
    lazyRow.item {
        // The favorite toggle fires only when a profile is loaded; otherwise the click does
        // nothing.
        FocusButton("Favoritar", { readUserProfile(profileState)?.id?.let { model.toggleFavorite("LIVE", entity.id) } })
    }
    // This item renders the block control or the PIN setup link depending on whether a PIN is
    // stored at composition time.
    lazyRow.item {
        // Without a PIN, the block toggle is replaced by a link to PIN setup, so toggleBlockedChannel
        // runs only when a PIN exists.
        if (model.container.pinManager.hasPin()) {
            // The label follows lockState, which the toggle below overwrites with the value
            // returned by storage, so the text always shows the stored result of the last toggle.
            ParentalActionButton(
                if (isToggled(lockState)) "Desbloquear" else "Bloquear",
                model.container.pinManager,
                { readUserProfile(profileState)?.id?.let { id -> scope.launch { toggleBlockedChannel(model, id, entity, lockState) } } }
            )
        } else {
            // With no PIN set, the button leads to the adult-content route, where a PIN can be
            // configured.
            FocusButton("Configurar PIN para bloquear", { controller.navigate("adult-content") })
        }
    }
}

// Painel do editor de canal: seleção do EPG ID (filtrada pelo texto digitado)
// e opção de ocultar o canal.
@Composable
private fun ColumnScope.EpgPanel(
    filter: MutableState<String>,
    selected: MutableState<String>,
    filtered: List<String>,
    isMyTvChannel: Boolean,
    hidden: MutableState<Boolean>,
    allEpgIds: State<List<String>>,
) {
    // The panel starts by noting that identity and look come from the app catalog, so the only
    // editable identity field here is the EPG id.
    Text(
        "Identificação e aparência são gerenciadas automaticamente pelo catálogo do app.",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))
    Text("EPG ID", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    // An empty selection is shown as Automático, matching how Salvar stores a blank override as
    // null.
    Text(
        text = if (selected.value.isBlank()) "Selecionado: Automático" else "Selecionado: ${selected.value}",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 3.dp, bottom = 8.dp),
    )
    // Typing updates the shared search state, which drives the filtered list computed in
    // ChannelEditorScreen.
    TvTextField(filter.value, { filter.value = it }, "Digite para filtrar os EPG IDs", Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    // Choosing automatic clears both the selection and the filter, which also hides the match
    // list; the button takes initial focus only when no override is set.
    FocusButton("Automático (EPG do stream)", { selected.value = ""; filter.value = "" }, Modifier.fillMaxWidth(), autoFocus = selected.value.isBlank())

    // The checks run in order: with no ids indexed the message appears whatever the filter, then
    // the list or its empty message appears only while the filter has text.
    if (allEpgIds.value.isEmpty()) {
        Text("Nenhum EPG ID foi indexado para este servidor.", modifier = Modifier.padding(top = 8.dp), color = AppColors.textSecondary)
    } else if (filter.value.isNotBlank()) {
        // A lista só aparece enquanto há texto no filtro.
        if (filtered.isEmpty()) {
            Text("Nenhum EPG ID corresponde ao filtro.", modifier = Modifier.padding(top = 8.dp), color = AppColors.textSecondary)
        } else {
            Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking an id stores it and clears the filter, so the list disappears and the
                // summary line above shows the new selection; the already selected id takes
                // initial focus.
                filtered.forEach { epgId ->
                    FocusButton(
                        epgId,
                        { selected.value = epgId; filter.value = "" },
                        Modifier.fillMaxWidth(),
                        autoFocus = selected.value == epgId,
                        compact = true,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // The toggle only changes local state; the channel is hidden for this profile only after
    // Salvar writes the customization.
    TvSettingToggle(
        "Ocultar canal",
        if (isMyTvChannel) {
            "Oculta somente este canal da Minha TV; os canais de origem continuam inalterados."
        } else {
            "O canal deixa de aparecer nas listas normais deste perfil."
        },
        hidden.value,
        onValueChange = { hidden.value = it },
    )
}

// Item da lista do editor que envolve um painel de largura total.
@Composable
private fun LazyItemScope.EditorPanelItem(content: @Composable ColumnScope.() -> Unit) {
    // Wraps any editor panel content in a full-width TvPanel.
    TvPanel(Modifier.fillMaxWidth(), content)
}

// Per-channel region, quality and codec overrides; a null value falls back to the
// automatic or global preference.
@Composable
private fun ColumnScope.ChannelPreferencesContent(
    regionState: MutableState<String?>,
    qualityState: MutableState<String?>,
    codecState: MutableState<String?>,
) {
    // Three selector rows follow, each with a leading reset button that sets the value to null and
    // marks itself selected while the value is null.
    Text(
        text = "Preferências deste canal",
        style = MaterialTheme.typography.titleLarge,
        color = AppColors.textPrimary,
    )
    Text(
        text = "Estas opções sobrescrevem as preferências globais somente para este canal.",
        color = AppColors.textSecondary,
    )
    Spacer(modifier = Modifier.height(12.dp))
    Text(text = "Região", color = AppColors.textSecondary)
    // Regions scroll horizontally because there is one button per code in BrazilianStates.codes; a
    // button is selected when its code equals the stored value.
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            FocusButton(
                label = "Automático",
                onClick = { regionState.value = null },
                selected = regionState.value == null,
            )
        }
        items(BrazilianStates.codes) { code ->
            FocusButton(
                label = code,
                onClick = { regionState.value = code },
                selected = regionState.value == code,
            )
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    Text(text = "Qualidade", color = AppColors.textSecondary)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        item {
            FocusButton(
                label = "Global",
                onClick = { qualityState.value = null },
                selected = qualityState.value == null,
            )
        }
        // The enum name, not its label, is stored, so saved values compare against preference.name
        // when the screen is reopened.
        items(QualityPreference.entries) { preference ->
            FocusButton(
                label = preference.label,
                onClick = { qualityState.value = preference.name },
                selected = qualityState.value == preference.name,
            )
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    Text(text = "Codec", color = AppColors.textSecondary)
    // The codec options sit in a plain Row, so they are not scrollable, and the buttons show the
    // enum names directly.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FocusButton(
            label = "Global",
            onClick = { codecState.value = null },
            selected = codecState.value == null,
        )
        CodecPreference.entries.forEach { preference ->
            FocusButton(
                label = preference.name,
                onClick = { codecState.value = preference.name },
                selected = codecState.value == preference.name,
            )
        }
    }
}

private fun clearEditedValue(state: MutableState<String?>) {
    state.value = null
}

private fun resetCodecPreference(state: MutableState<String?>) {
    state.value = null
}

private fun selectCodecPreference(
    preference: CodecPreference,
    state: MutableState<String?>,
) {
    state.value = preference.name
}

@Composable
private fun LazyItemScope.CategoryRow(
    categoriesState: State<List<CustomCategoryEntity>>,
    scope: CoroutineScope,
    model: AppViewModel,
    entity: CanonicalChannelEntity,
) {
    // Hosts the category chips in their own horizontal lazy row inside this list item.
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
    // The section title is the first item of the row, placed before the chips.
    item { SectionTitle("Categorias") }
    // Categories whose id ends with ":my-tv" are left out of the row.
    val categories = readCustomCategories(categoriesState).filter { !it.id.endsWith(":my-tv") }
    // Chips are keyed by category id, so each chip keeps its remembered membership flow when
    // categories are added or removed.
    items(categories, key = categoryKey) { category ->
        CategoryToggleChip(category, scope, model, entity)
    }
}

/**
 * Category id used as the lazy key; ids must be unique within the list.
 */
private val categoryKey: (CustomCategoryEntity) -> Any = { it.id }

// A category chip, selected while the channel is in that category; a click adds or removes it.
@Composable
private fun LazyItemScope.CategoryToggleChip(
    category: CustomCategoryEntity,
    scope: CoroutineScope,
    model: AppViewModel,
    entity: CanonicalChannelEntity,
) {
    // Each chip collects its own category's membership flow, remembered per category id; the chip
    // reads as unselected until the first emission.
    val members = remember(category.id) { model.container.library.customCategoryMembershipIdsFlow(category.id) }.collectAsState(emptyList())
    // The click action is remembered on its inputs, so the chip receives the same handler object
    // across recompositions.
    FocusChip(category.name, entity.id in members.value, onClick = remember(scope, model, category, entity) { CategoryClickAction(scope, model, category, entity) })
}

// Adds the channel to the custom category, or takes it out when it is there already.
private class CategoryClickAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val category: CustomCategoryEntity,
    private val channel: CanonicalChannelEntity,
) : () -> Unit {
    /**
     * The handler reads membership again with first() at click time instead of trusting the chip's
     * displayed state, so a stale chip still toggles the stored value: a channel absent from the
     * category is added (true), and a present one is removed (false).
     */
    override fun invoke() {
        scope.launch {
            val library = vm.container.library
            library.setMembership(category.id, channel.id, channel.id !in library.customCategoryMembershipIdsFlow(category.id).first())
        }
    }
}

@Composable
private fun LazyItemScope.VariantsTitle(variantsState: State<List<ChannelVariantEntity>>) {
    // The count comes from the same state used for the rows, so it matches the number of rows
    // shown.
    SectionTitle("Variantes (" + readChannelVariants(variantsState).size + ")")
}

/**
 * Variant id used as the lazy key for the editor rows.
 */
private val variantKey: (ChannelVariantEntity) -> Any = { it.id }

@Composable
private fun VariantEditorRow(
    vm: AppViewModel,
    nav: NavHostController,
    variant: ChannelVariantEntity,
    allowMove: Boolean = true,
) {
    // This scope belongs to the row's composition, so updates launched from its buttons are tied
    // to the row's lifetime.
    val scope = rememberCoroutineScope()
    // Each row holds its own menu flag, so opening the region menu on one variant leaves the
    // others closed.
    val regionMenuExpanded = remember { mutableStateOf(false) }
    TvPanel(modifier = Modifier.fillMaxWidth()) {
        variantEditorContent(variant, scope, vm, regionMenuExpanded, nav, allowMove)
    }
}

private fun isToggled(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setToggled(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

// Body of the variant editor panel: its rows of buttons, the region dropdown and
// the line with the observed stream values.
@Composable
fun ColumnScope.variantEditorContent(
    entity: ChannelVariantEntity,
    scope: CoroutineScope,
    model: AppViewModel,
    regionMenuExpanded: MutableState<Boolean>,
    controller: NavHostController,
    showMoveAction: Boolean
) {
    // The top line shows the variant's stored values; a null region reads as nacional.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entity.sourceName, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text("ID ${entity.streamId} · ${entity.resolutionClass} · ${entity.codec} · ${entity.region ?: "nacional"} · saúde ${entity.healthScore}", color = AppColors.textSecondary)
        }
        // Enabling or disabling is written immediately, without Salvar, and the label follows the
        // entity once the variants flow re-emits.
        FocusButton(if (entity.isEnabled) "Ativa" else "Desativada", { toggleVariantEnabled(scope, model, entity) }, active = entity.isEnabled)
    }
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Quality and codec cycle to the next enum name on each click rather than opening a
        // picker.
        FocusButton("Qualidade: ${entity.resolutionClass}", { onQualityClick(scope, model, entity) })
        FocusButton("Codec: ${entity.codec}", { onCodecClick(scope, model, entity) })
        // The box anchors the dropdown to the region button so the menu opens under it.
        Box(contentAlignment = Alignment.TopStart) {
            FocusButton("Região: ${entity.region ?: "Auto"}", { onRegionClick(regionMenuExpanded) })
            DropdownMenu(
                expanded = isToggled(regionMenuExpanded),
                onDismissRequest = { closeVariantMenu(regionMenuExpanded) },
                containerColor = AppColors.surfaceRaised
            ) {
                // Menu items close the menu themselves before writing the region.
                variantEditorMenuItems(scope, model, entity, regionMenuExpanded)
            }
        }
        // Priority moves by one per click; this code puts no bound on it in either direction.
        FocusButton("Prioridade −", { decreasePriority(scope, model, entity) })
        FocusButton("Prioridade +", { increasePriority(scope, model, entity) })
    }
    Spacer(Modifier.height(8.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each click flips only this variant's flag; whatever happens to other variants' primary
        // or backup flags is left to updateVariant.
        FocusButton(if (entity.isPrimary) "Principal ✓" else "Marcar principal", { togglePrimary(scope, model, entity) }, active = entity.isPrimary)
        FocusButton(if (entity.isBackup) "Backup ✓" else "Marcar backup", { toggleBackup(scope, model, entity) }, active = entity.isBackup)
        // Testing and moving navigate to their own screens by variant id instead of writing
        // anything here.
        FocusButton("Testar stream", { testStream(controller, entity) })
        // Moving is hidden for My TV channels, whose variants come from the server automatically.
        if (showMoveAction) FocusButton("Mover variante", { moveVariant(controller, entity) })
    }
    // The observed line appears only after a width has been recorded for this variant; fields
    // still unknown show a question mark.
    if (entity.observedWidth != null) {
        Spacer(Modifier.height(8.dp))
        Text(
            "Observado: ${entity.observedWidth}×${entity.observedHeight} · ${entity.observedCodec ?: "codec ?"} · ${entity.observedFps ?: "?"} fps · ${entity.observedBitrate ?: "?"} bps",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// Click handlers and the dropdown menu content used by the variant editor row.
private fun toggleVariantEnabled(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // The write uses a copy of the entity the row was drawn with, with the enabled flag flipped;
    // the row updates when the variants flow emits the stored entity.
    scope.launch { model.container.library.updateVariant(entity.copy(isEnabled = !entity.isEnabled)) }
}

private fun onQualityClick(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // nextPreference skips AUTO and wraps around; a value not in the list has index -1, so it
    // moves to the first entry. For example, with names A, B, C the value C becomes A, and an
    // unknown value becomes A.
    scope.launch { model.container.library.updateVariant(entity.copy(resolutionClass = nextPreference(QualityPreference.entries.map { it.name }, entity.resolutionClass))) }
}

private fun onCodecClick(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // Codec cycles through the CodecPreference names the same way, skipping any AUTO name.
    scope.launch { model.container.library.updateVariant(entity.copy(codec = nextPreference(CodecPreference.entries.map { it.name }, entity.codec))) }
}

/**
 * Opening only sets the flag; the DropdownMenu reads it on the next recomposition.
 */
private fun onRegionClick(menuOpen: MutableState<Boolean>) {
    setToggled(menuOpen, true)
}

/**
 * Called on outside tap or back, closing the menu without changing the region.
 */
private fun closeVariantMenu(menuOpen: MutableState<Boolean>) {
    setToggled(menuOpen, false)
}

@Composable
private fun ColumnScope.variantEditorMenuItems(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
    menuOpen: MutableState<Boolean>,
) {
    // The first entry clears the region to null, which the row shows as Auto.
    DropdownMenuItem(
        text = { automaticLabel() },
        onClick = { onAutomaticRegionSelected(scope, menuOpen, model, entity) },
    )
    // One entry per state code, in the order of BrazilianStates.codes.
    BrazilianStates.codes.forEach { state ->
        DropdownMenuItem(
            text = { StateCodeText(state) },
            onClick = { onStateSelected(scope, menuOpen, model, entity, state) },
        )
    }
}

@Composable
private fun StateCodeText(state: String) {
    Text(text = state, color = AppColors.textPrimary)
}

// The preference name after current, leaving out AUTO and wrapping round ("SD" goes back to "UHD4K").
private fun nextPreference(names: List<String>, current: String): String =
    names.filter { it != "AUTO" }.let { it[(it.indexOf(current) + 1) % it.size] }

/**
 * Clears the stored region for this variant; the menu is closed first so it disappears before the
 * write finishes.
 */
private fun onAutomaticRegionSelected(
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // Closing happens synchronously in the click, while the write runs later in the launched
    // coroutine.
    setToggled(menuOpen, false)
    scope.launch { model.container.library.updateVariant(entity.copy(region = null)) }
}

/**
 * Stores the chosen state code as the variant's region and closes the menu.
 */
private fun onStateSelected(
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    model: AppViewModel,
    entity: ChannelVariantEntity,
    state: String,
) {
    setToggled(menuOpen, false)
    scope.launch { model.container.library.updateVariant(entity.copy(region = state)) }
}

private fun decreasePriority(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // For example, priority 0 becomes -1; nothing stops the value from going negative.
    scope.launch { model.container.library.updateVariant(entity.copy(priority = entity.priority - 1)) }
}

private fun increasePriority(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // For example, priority 3 becomes 4 with no upper bound.
    scope.launch { model.container.library.updateVariant(entity.copy(priority = entity.priority + 1)) }
}

private fun togglePrimary(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // Flips only this variant's primary flag on a copy of the row's entity and writes it.
    scope.launch { model.container.library.updateVariant(entity.copy(isPrimary = !entity.isPrimary)) }
}

private fun toggleBackup(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { model.container.library.updateVariant(entity.copy(isBackup = !entity.isBackup)) }
}

/**
 * Opens the test playback screen for this variant by id.
 */
private fun testStream(nav: NavHostController, entity: ChannelVariantEntity) {
    nav.navigate(Routes.variantTest(entity.id))
}

/**
 * Opens the move screen for this variant by id.
 */
private fun moveVariant(nav: NavHostController, entity: ChannelVariantEntity) {
    nav.navigate(Routes.variantMove(entity.id))
}

@Composable
fun MergeChannelsScreen(
    vm: AppViewModel,
    nav: NavHostController,
    targetId: String,
) {
    // All live channels are collected, both to find the target and to build the candidate list.
    val allChannels by vm.live.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // The target stays null until the live list contains the target id; the prefill below waits
    // for it.
    val target = remember(allChannels, targetId) { allChannels.firstOrNull { it.id == targetId } }
    // The filter text is saveable and keyed on targetId, so it survives configuration changes and
    // resets for another target.
    var query by rememberSaveable(targetId) { mutableStateOf("") }
    // This saveable flag makes the prefill run only once, so clearing or editing the filter is not
    // overwritten when the target's name changes or the effect runs again.
    var initialized by rememberSaveable(targetId) { mutableStateOf(false) }

    // Pre-fill the filter with the target channel's name once it is known.
    LaunchedEffect(target?.displayName) {
        // If the target is not yet in the list, the flag stays false and the effect retries when
        // displayName becomes available.
        if (!initialized) {
            if (target != null) {
                query = target.displayName
                initialized = true
            }
        }
    }

    // The target itself is excluded, then channels are filtered by the trimmed query and sorted by
    // rank, then by lowercase name. For example, query sport ranks a channel named Sport as 0,
    // SporTV as 1, and one matching only by category as 3.
    val options = remember(allChannels, targetId, query) {
        val cleanQuery = query.trim()
        allChannels
            .asSequence()
            .filter { it.id != targetId }
            .filter { it.matchesQuery(cleanQuery) }
            .sortedWith(compareBy<CanonicalChannelEntity>({ sortRank(cleanQuery, it) }, { it.displayName.lowercase() }))
            .toList()
    }

    // The column holds the title, filter field, result count, the list or its empty message, and
    // Cancelar at the bottom.
    Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 24.dp)) {
        Text("Mesclar canais", style = MaterialTheme.typography.headlineLarge)
        Text(
            "A lista começa filtrada pelo nome deste canal. Edite o filtro para ampliar ou refinar as opções.",
            color = AppColors.textSecondary,
        )
        Spacer(Modifier.height(12.dp))
        TvTextField(
            value = query,
            onValueChange = { query = it },
            label = "Filtrar pelo nome do canal",
            placeholder = "Ex.: Globo, SporTV, Discovery",
            modifier = Modifier.fillMaxWidth(),
        )
        // The count reflects the filtered list, so the user sees how much the filter narrowed it.
        Text(
            "${options.size} opções",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        )
        if (options.isEmpty()) {
            // The weighted box keeps Cancelar at the bottom even when there are no results.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Nenhum canal encontrado.", color = AppColors.textSecondary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Rows are keyed by channel id, which must be unique in the live list.
                items(options, key = { it.id }) { channel ->
                    FocusButton(channel.displayName, onClick = {
                        scope.launch {
                            // The merge is awaited before leaving, so the previous screen is shown
                            // only after mergeChannels returns.
                            vm.mergeChannels(targetId, channel.id)
                            nav.popBackStack()
                        }
                    })
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        // Cancelar leaves without merging.
        FocusButton("Cancelar", onClick = { nav.popBackStack() })
    }
}

/**
 * A blank query matches every channel; otherwise a case-insensitive substring in name, canonical
 * key, resolved category or country prefix is enough.
 */
private fun CanonicalChannelEntity.matchesQuery(query: String): Boolean {
    if (query.isBlank()) return true
    return displayName.contains(query, ignoreCase = true) ||
        canonicalKey.contains(query, ignoreCase = true) ||
        resolvedCategory().contains(query, ignoreCase = true) ||
        countryPrefix.contains(query, ignoreCase = true)
}

/**
 * A blank query gives every channel rank 1, so the list falls back to alphabetical order;
 * otherwise exact name beats name substring, then key, then category, and anything else (such as a
 * country prefix match) ranks 4.
 */
private fun sortRank(query: String, channel: CanonicalChannelEntity): Int {
    if (query.isBlank()) return 1
    return when {
        channel.displayName.equals(query, ignoreCase = true) -> 0
        channel.displayName.contains(query, ignoreCase = true) -> 1
        channel.canonicalKey.contains(query, ignoreCase = true) -> 2
        channel.resolvedCategory().contains(query, ignoreCase = true) -> 3
        else -> 4
    }
}

internal fun mergeSearchState(): MutableState<String> = mutableStateOf("")

private fun mergeSearchText(state: MutableState<String>): String = state.value

internal fun mergeFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun mergeFlagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setMergeFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }

internal fun isOtherChannel(query: String, it: CanonicalChannelEntity) = it.id != query

internal fun matchesChannelQuery(query: String, it: CanonicalChannelEntity) =
    query.isBlank() || it.displayName.contains(query, ignoreCase = true)

// Names starting with the query sort first.
internal fun channelMatchRank(query: String, it: CanonicalChannelEntity): Comparable<*> =
    if (query.isNotBlank() && it.displayName.startsWith(query, ignoreCase = true)) 0 else 1

internal fun channelNameSortKey(it: CanonicalChannelEntity): Comparable<*> =
    it.displayName.lowercase()

internal fun mergeSearchChangedHandler(search: MutableState<String>, it: String) {
    setMergeQuery(search, it)
}

internal fun channelIdKey(it: CanonicalChannelEntity) = it.id

internal fun mergeChannelsItems(
    channels: List<CanonicalChannelEntity>,
    scope: CoroutineScope,
    model: AppViewModel,
    channelId: String,
    controller: NavHostController,
    lazyColumn: LazyListScope,
) {
    // Items are addressed by index, with the channel id at that index as the stable key.
    lazyColumn.items(channels.size, key = { index -> channelIdKey(channels[index]) }) { index ->
        mergeChannelItem(channels, index, scope, model, channelId, controller)
    }
}

/**
 * Pops the current destination off the back stack.
 */
internal fun navigateBack(controller: NavHostController) {
    controller.popBackStack()
}

// One row of that merge list: the clicked channel is merged into channelId, then the screen closes.
@Composable
private fun mergeChannelItem(
    channels: List<CanonicalChannelEntity>,
    index: Int,
    scope: CoroutineScope,
    model: AppViewModel,
    channelId: String,
    controller: NavHostController,
) {
    // The index must be within channels; the row renders that channel's name as a button.
    val channel = channels[index]
    // The merge is awaited before navigating back, so the previous screen is shown only after
    // mergeChannels returns.
    FocusButton(channel.displayName, onClick = { scope.launch { model.mergeChannels(channelId, channel.id); navigateBack(controller) } })
}

// Every channel but the variant's own, as move targets.
private fun variantMoveListContent(
    live: State<List<CanonicalChannelEntity>>,
    variant: ChannelVariantEntity,
    scope: CoroutineScope,
    vm: AppViewModel,
    nav: NavHostController,
    lazy: LazyListScope,
) {
    // The channel that currently holds the variant is excluded, so a move always targets a
    // different channel.
    val targets = readMoveCandidates(live).filter { it.id != variant.logicalChannelId }
    // Each row builds a VariantMoveItemContent for the whole target list and invokes it with the
    // item scope and index to draw that row.
    lazy.items(targets.size, key = { index -> channelIdKey(targets[index]) }) { index -> VariantMoveItemContent(targets, scope, vm, variant, nav)(this, index) }
}

@Composable
fun VariantMoveScreen(vm: AppViewModel, nav: NavHostController, variantId: Long) {
    // All live channels are collected as the candidate list for the move.
    val state = vm.live.collectAsStateWithLifecycle()
    // Keyed on variantId so the lookup reruns when the id changes; the value stays null until the
    // DAO call returns.
    // Set once the lookup has answered, so an unknown id shows a message instead of loading.
    val lookupDone = remember(variantId) { mutableStateOf(false) }
    // The value is set before the flag, so by the time lookupDone is true the state already holds
    // the result, which is null for an unknown id.
    val variantState = produceState<ChannelVariantEntity?>(null, variantId) {
        value = vm.container.database.liveDao().variantById(variantId)
        lookupDone.value = true
    }
    val scope = rememberCoroutineScope()
    // Until the lookup answers, a loading state is shown; after it answers with null, an empty
    // state offers to go back.
    val variant = readMoveVariant(variantState) ?: return if (lookupDone.value) {
        EmptyState("Variante não encontrada", "Ela pode ter sido removida numa sincronização.", "Voltar") { navigateBack(nav) }
    } else LoadingState()

    Column(modifier = Modifier.fillMaxSize().padding(30.dp)) {
        Text("Mover variante", style = MaterialTheme.typography.headlineLarge)
        Text(variant.sourceName, color = AppColors.textSecondary)
        Spacer(Modifier.height(14.dp))
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows come from variantMoveListContent, which leaves out the variant's current
            // channel.
            variantMoveListContent(state, variant, scope, vm, nav, this)
        }
        // Cancelar leaves without moving the variant.
        FocusButton(text = "Cancelar", onClick = { navigateBack(nav) })
    }
}

@Composable
fun VariantMoveScreen(model: AppViewModel, controller: NavHostController, variant: ChannelVariantEntity) {
    val candidates by model.live
        .collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Every channel card except the one that already holds the variant
        items(candidates.filter { it.id != variant.logicalChannelId }, key = { it.id }) { target ->
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The move is awaited before popping, so the previous screen is shown only
                        // after moveVariantToChannel returns.
                        scope.launch {
                            model.moveVariantToChannel(variant.id, target.id)
                            controller.popBackStack()
                        }
                    }
            ) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(modifier = Modifier.size(width = 72.dp, height = 40.dp).background(Color.DarkGray), contentAlignment = Alignment.Center) {
                        // Without a logo, the first two letters of the name are shown in upper
                        // case, for example Cultura gives CU.
                        if (target.logoUrl.isBlank()) {
                            Text(text = target.displayName.take(2).uppercase())
                        } else {
                            AsyncImage(
                                model = target.logoUrl,
                                contentDescription = null,
                                modifier = Modifier.size(width = 72.dp, height = 40.dp).padding(4.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    // The text column takes the remaining width, and each line is limited to one
                    // row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = target.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(text = target.resolvedCategory(), color = Color.Gray, maxLines = 1)
                    }
                }
            }
        }
    }

    // Back pops the destination off the back stack.
    BackHandler {
        controller.popBackStack()
    }
}

@Composable
@OptIn(androidx.media3.common.util.UnstableApi::class)
fun VariantTestScreen(vm: AppViewModel, nav: NavHostController, variantId: Long) {
    // Keep Screen ON: Prevents timeout during test playback
    KeepScreenOnDuringPlayback()
    // The test screen uses the container's shared player, not a player of its own.
    val player = vm.container.player

    // Player state drives the overlay: status, current variant, tech summary, audio and subtitle.
    val state = player.state.collectAsStateWithLifecycle()

    // Playback starts when the screen enters composition and restarts if variantId changes.
    LaunchedEffect(variantId) {
        player.playVariantForTest(variantId)
    }

    // Leaving composition for any reason stops playback; after a back press this runs after the
    // stop in BackHandler, so stopPlayback is called twice in that case.
    DisposableEffect(Unit) {
        onDispose {
            player.stopPlayback()
        }
    }

    // Back stops playback before popping, so the stream halts without waiting for disposal.
    BackHandler {
        player.stopPlayback()
        nav.popBackStack()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // The view shows the shared player's underlying player, without on-screen
                    // controls, and keeps the display awake while it is attached.
                    this.player = player.player
                    useController = false
                    keepScreenOn = true
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // The overlay is a translucent bar along the bottom over the video.
        Surface(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            color = Color.Black.copy(alpha = 0.75f)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                // The same state object feeds both the summary block and the lines below.
                VariantTestContent(state)
                val playerState = state.value
                Text(text = "Tech: ${playerState.techSummary}", color = Color.White)
                Text(text = "Audio: ${playerState.selectedAudioSummary}", color = Color.White)
                // The subtitle line appears only while a subtitle track is active.
                playerState.activeSubtitle?.let { sub ->
                    Text(text = "Sub: ${sub.language} ${sub.format} ${sub.encoding}", color = Color.White)
                }
            }
        }
    }
}

// State readers and setters used by the editor screens.
private fun readUserProfile(state: State<UserProfileEntity?>) = state.value
private fun readCustomCategories(state: State<List<CustomCategoryEntity>>) = state.value
private fun readCanonicalChannel(state: State<CanonicalChannelEntity?>) = state.value
private fun readChannelVariants(state: State<List<ChannelVariantEntity>>) = state.value
private fun readChannelCustomization(state: State<ChannelCustomizationEntity?>) = state.value
private fun readStringList(state: State<List<String>>) = state.value
private fun setEditorText1(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText2(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText3(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText4(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText5(state: MutableState<String>, value: String) { state.value = value }
private fun readMergeCandidates(state: State<List<CanonicalChannelEntity>>) = state.value
private fun setMergeQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readMoveCandidates(state: State<List<CanonicalChannelEntity>>) = state.value
private fun readMoveVariant(state: State<ChannelVariantEntity?>) = state.value
private fun readPlayerState(state: State<SmartPlayerState>) = state.value

// Releases the test player when the variant test screen leaves composition.
private fun disposeVariantTestPlayer(controller: SmartPlayerController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { controller.release() }

@Composable
private fun VariantTestContent(playerState: State<SmartPlayerState>) {
    // Shows the title, then connection and stream details only when a variant is current, then any
    // error.
    Column(Modifier.padding(18.dp)) {
        Text("Teste de stream", style = MaterialTheme.typography.headlineSmall)
        val variant = readPlayerState(playerState).currentVariant
        if (variant != null) {
            // Conectou is true only while the status is Playing.
            Text("Conectou: ${readPlayerState(playerState).status is PlayerStatus.Playing} · ${variant.sourceName}")
            Text("Resolução: ${variant.observedWidth ?: "?"}×${variant.observedHeight ?: "?"} · Codec: ${variant.observedCodec ?: variant.codec} · FPS: ${variant.observedFps ?: "?"} · Health: ${variant.healthScore}")
        }
        (readPlayerState(playerState).status as? PlayerStatus.Failed)?.let { Text("Erro: ${it.message}", color = AppColors.error) }
    }
}

private suspend fun customizeChannelAndClose(
    vm: AppViewModel,
    profileId: String,
    channel: CanonicalChannelEntity,
    nav: NavHostController,
    hidden: MutableState<Boolean>,
    region: MutableState<String?>,
    quality: MutableState<String?>,
    codec: MutableState<String?>,
    epg: MutableState<String>,
) {
    // All five fields are written together from the edit states, overwriting stored values; a
    // blank EPG override is stored as null, meaning the stream's own EPG.
    vm.container.library.customizeChannel(profileId, channel.id) {
        it.copy(
            hidden = hidden.value,
            preferredRegion = region.value,
            preferredQuality = quality.value,
            preferredCodec = codec.value,
            epgChannelId = epg.value.ifBlank { null },
        )
    }
    // Navigation happens only after customizeChannel returns, so the previous screen reads the
    // saved values.
    nav.popBackStack()
}

private suspend fun toggleBlockedChannel(
    vm: AppViewModel,
    profileId: String,
    channel: CanonicalChannelEntity,
    blocked: MutableState<Boolean>,
) {
    // The stored result of the toggle is written back, so the button label reflects storage rather
    // than a local flip.
    blocked.value = vm.container.library.toggleBlocked(profileId, "LIVE", channel.id)
}

/**
 * Draws one category button by index; each index used must hold a CustomCategoryEntity, or the
 * cast fails.
 */
private class CategoryItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val channel: CanonicalChannelEntity,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The item list is untyped, so the entry is cast here before use.
        val cat = items[index] as CustomCategoryEntity
        FocusButton(
            text = cat.name,
            onClick = remember(scope, vm, cat, channel) { CategoryClickAction(scope, vm, cat, channel) }
        )
    }
}

/**
 * Draws one variant editor row by index; entries must be ChannelVariantEntity, and moving is
 * allowed unless the channel is My TV virtual.
 */
private class VariantItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val nav: NavHostController,
    private val isMyTvVirtual: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val v = items[index] as ChannelVariantEntity
        VariantEditorRow(vm, nav, v, allowMove = !isMyTvVirtual)
    }
}

/**
 * Draws one move target as a list item; the click handler is remembered on its inputs so the same
 * action object is reused across recompositions.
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
        // The index must be within items; the entry at that index is the target channel.
        val it = items[index]
        TvListItem(
            title = it.displayName,
            subtitle = "Mover esta variante para o canal",
            logoUrl = it.logoUrl,
            modifier = Modifier.fillMaxWidth(),
            height = 86.dp,
            onClick =
                remember(scope, vm, variant, it, nav) {
                    // The action captures this row's target channel, so each row moves the variant
                    // to its own channel.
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

/** Moves the variant into the target channel, then goes back once the move is stored. */
private class VariantMoveAction(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val variant: ChannelVariantEntity,
    private val target: CanonicalChannelEntity,
    private val nav: NavHostController,
) : () -> Unit {
    /**
     * The move is awaited before popping, so the previous screen is shown only after
     * moveVariantToChannel returns.
     */
    override fun invoke() {
        scope.launch {
            vm.moveVariantToChannel(variant.id, target.id)
            nav.popBackStack()
        }
    }
}

/**
 * Draws one merge row by index, labelled with the channel name and its confidence percentage, and
 * launches the merge on click.
 */
private class MergeChannelItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val targetId: String,
    private val nav: NavHostController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // The Compose plugin compiles this lambda to (LazyItemScope, Int, Composer, Int) -> Unit.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
  val c = items[index]

  FocusButton(
    text = "${c.displayName}  ·  ${c.confidence}%",
    onClick = {
      scope.mergeCanonicalChannel(
        vm = vm,
        sourceId = targetId,
        targetId = c.id,
        channelName = c.displayName,
        nav = nav,
      )
    },
    modifier = Modifier
      .fillMaxWidth(),
  )
}

    /**
     * Forwards the item scope, index, composer and change flags unchanged to the content lambda.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
	itemScope: LazyItemScope,
	index: Int,
	composer: Composer,
	changed: Int,
    ) { (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(itemScope, index, composer, changed) }
}

// Merges sourceId into targetId, then goes back; channelName is the clicked row's name.
private fun CoroutineScope.mergeCanonicalChannel(
    vm: AppViewModel,
    sourceId: String,
    targetId: String,
    channelName: String,
    nav: NavHostController,
) {
    // Runs in the receiver scope, so the merge follows that scope's lifetime.
    launch {
        vm.mergeChannels(targetId, sourceId)
        // Popping happens only after mergeChannels returns, so the previous screen is shown only
        // once the merge is stored.
        nav.popBackStack()
    }
}
