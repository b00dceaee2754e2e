package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
private fun LazyListScope.channelEditorScreenLambda106Lambda105(
    isMyTvMode: Boolean,
    entity: CanonicalChannelEntity,
    profile: State<UserProfileEntity?>,
    scope: CoroutineScope,
    model: AppViewModel,
    displayName: MutableState<String>,
    logoUrl: MutableState<String>,
    epgChannelId: MutableState<String>,
    groupOverride: MutableState<String>,
    color: MutableState<String>,
    controller: NavHostController,
    variants: State<List<ChannelVariantEntity>>,
    error: MutableState<String>,
    showMerge: MutableState<Boolean>,
    categories: List<CustomCategoryEntity>,
    allCategories: State<List<CustomCategoryEntity>>,
    nonVirtualCategories: State<List<CustomCategoryEntity>>,
) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TvPageHeader(
                    title = "Editar canal",
                    subtitle = buildString {
                        append(entity.displayName)
                        append(" · ")
                        // The count reads the same variants state as the list below, so the
                        // subtitle and the rendered rows always agree.
                        append(channelEditorScreenLambda5(variants).size)
                        append(" variantes")
                        if (isMyTvMode) append(" · Minha TV")
                    },
                )
                // The weighted spacer pushes Save and Voltar to the right edge of the header row.
                Spacer(Modifier.weight(1f))
                // Save does nothing while the profile state is still null. The save is launched in
                // the passed scope, so the click handler returns at once and navigation happens
                // inside saveChannelEdit.
                FocusButton(
                    text = "Salvar",
                    onClick = {
                        channelEditorScreenLambda0(profile)?.id?.let { profileId ->
                            scope.launch {
                                saveChannelEdit(
                                    model,
                                    profileId,
                                    entity,
                                    controller,
                                    displayName,
                                    logoUrl,
                                    epgChannelId,
                                    groupOverride,
                                    color,
                                )
                            }
                        }
                    },
                )
                Spacer(Modifier.width(8.dp))
                FocusButton(
                    text = "Voltar",
                    onClick = { controller.popBackStack() },
                )
            }
        }
        item {
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The LazyRow scope is passed as `this` so the helper can emit its own action
                // buttons as row items.
                channelEditorScreenLambda106Lambda105Lambda59Lambda58Lambda57(
                    isMyTvMode,
                    controller,
                    entity,
                    scope,
                    model,
                    variants,
                    profile,
                    error,
                    this,
                )
            }
            // The hint depends on the mode: in Minha TV mode the variants are server sources and
            // not merges, so the merge explanation would mislead.
            Text(
                if (isMyTvMode) "Este canal é controlado pela Minha TV; as variantes abaixo são fontes automáticas do servidor." else "Mesclar reúne outro canal como variante deste canal sem apagar o stream original.",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The identity fields and the merge toggle come before the logo, EPG and group fields in
        // the list.
        item {
            channelEditorScreenLambda71(
                showMerge,
                color,
                categories,
                isMyTvMode,
                displayName,
                allCategories,
            )
        }
        item {
            channelEditorScreenLambda93(
                logoUrl,
                epgChannelId,
                groupOverride,
            )
        }
        // The category section appears only outside Minha TV mode and only when at least one
        // non-virtual category has an id not ending in ":my-tv". If no category qualifies, the
        // item is not emitted at all, so no empty header is shown.
        if (!isMyTvMode && channelEditorScreenLambda1(nonVirtualCategories).any { !it.id.endsWith(":my-tv") }) {
            item {
                channelEditorScreenLambda101(
                    nonVirtualCategories,
                    scope,
                    model,
                    entity,
                )
            }
        }
        item {
            channelEditorScreenLambda102(variants)
        }
        // Rows are keyed by channelEditorScreenLambda103, so a variant keeps its row state when
        // the list reorders. Lazy lists reject duplicate keys, so that key must be unique per
        // variant.
        items(
            items = channelEditorScreenLambda5(variants),
            key = ::channelEditorScreenLambda103,
        ) { variant ->
            channelVariantItem(
                variant,
                model,
                controller,
                isMyTvMode,
            )
        }
        // The footer stays last, after every variant row.
        item {
            ChannelEditorFooter()
        }
    }
