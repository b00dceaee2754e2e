package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.ParentalActionButton
import br.com.aldetra.tv.ui.components.TvPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Hidden merge actions are left out of the row entirely, not just disabled.
    if (!hideMergeActions) {
        lazyRow.item {
            FocusButton("Mesclar com outro canal", { controller.navigate(Routes.merge(entity.id)) })
        }
        lazyRow.item {
            // Unmerging is enabled only when the channel has more than one variant, because a
            // single variant has nothing to split off.
            FocusButton(
                "Desmesclar",
                { scope.launch { unmergeChannel(model, entity) } },
                enabled = channelVariants(variants).size > 1
            )
        }
    }
    lazyRow.item {
        // Without a current profile the id is null, so the tap does nothing and no favourite is
        // written.
        FocusButton("Favoritar", { currentProfile(profileState)?.id?.let { id -> scope.launch { toggleFavorite(model, id, entity) } } })
    }
    lazyRow.item {
        // Without a PIN, the block toggle is replaced by a link to PIN setup, so toggleAdultBlock
        // runs only when a PIN exists.
        if (model.container.pinManager.hasPin()) {
            ParentalActionButton(
                if (isAdultBlocked(lockState)) "Desbloquear" else "Bloquear",
                model.container.pinManager,
                { currentProfile(profileState)?.id?.let { id -> scope.launch { toggleAdultBlock(model, id, entity, lockState) } } }
            )
        } else {
            FocusButton("Configurar PIN para bloquear", { controller.navigate("adult-content") })
        }
    }
}

@Composable
private fun channelPanelItem(
    mergeState: MutableState<List<ChannelVariantEntity>>,
    labelState: MutableState<ChannelVariantEntity?>,
    variants: List<ChannelVariantEntity>,
    hideMergeActions: Boolean,
    pinState: MutableState<AppLockState?>,
    profileState: State<UserProfileEntity?>,
    lazyItem: LazyItemScope
) {
    TvPanel(Modifier.fillMaxWidth()) {
        channelPanelContent(mergeState, labelState, variants, hideMergeActions, pinState, profileState, this)
    }
}
