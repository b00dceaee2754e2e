package br.com.aldetra.tv.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel

private suspend fun customizeChannelAndClose(
    vm: AppViewModel,
    p: String,
    c: CanonicalChannelEntity,
    nav: NavHostController,
    hidden: MutableState<Boolean>,
    region: MutableState<String>,
    quality: MutableState<String>,
    codec: MutableState<String>,
    epg: MutableState<String>,
) {
    // The suspend call finishes before the screen closes, so the screen stays open if the save
    // throws.
    vm.container.library.customizeChannel(p, c.id) { it: ChannelCustomizationEntity ->
        it.copy(
            hidden = hidden.value,
            preferredRegion = region.value,
            preferredQuality = quality.value,
            preferredCodec = codec.value,
            epgChannelId = epg.value.ifBlank { null },
        )
    }
    nav.popBackStack()
}
