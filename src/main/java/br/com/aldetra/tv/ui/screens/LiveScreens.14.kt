package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel

@Composable
private fun BoxScope.ChannelSelectionMenu(
    vm: AppViewModel,
    channelId: String?,
    currentVariantId: Long?,
    onAuto: () -> Unit,
    onVariant: (Long) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on channelId so recomposition reuses one flow; building a new one each time would
    // restart collection.
    val variantFlow = remember(channelId) { vm.container.library.variants(channelId) }
    val variants = variantFlow.collectAsState(initial = emptyList()).value
    val initialFocus = remember(channelId) { FocusRequester() }
    // The region filter resets to null (all regions) whenever the channel changes.
    var selectedRegion by remember(channelId) { mutableStateOf<String?>(null) }
    // Disabled variants are never listed, and regions come only from enabled ones.
    val filteredVariants = remember(variants) {
        variants.filter(ChannelVariantEntity::isEnabled)
    }
    // Null and blank regions are not offered; the rest are deduplicated and sorted, e.g. "SP",
    // "RJ", "SP" gives "RJ", "SP".
    val regions = remember(filteredVariants) {
        filteredVariants.mapNotNull { variant ->
            variant.region?.takeIf(String::isNotBlank)
        }.distinct().sorted()
    }
    // With no region chosen every enabled variant shows; once a region is chosen, variants with a
    // null or blank region are hidden because they match no listed region.
    val visibleVariants = remember(filteredVariants, selectedRegion) {
        selectedRegion?.let { region ->
            filteredVariants.filter { variant -> variant.region == region }
        } ?: filteredVariants
    }

    LaunchedEffect(channelId) {
        // Wait one frame so the panel is laid out before taking focus.
        withFrameNanos {}
        initialFocus.requestFocus()
    }

    Surface(
        modifier = Modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .width(560.dp)
            .padding(22.dp)
            .focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = .93f)
    ) {
        ChannelSelectionMenuContent(
            onAuto = onAuto,
            initialFocus = initialFocus,
            regions = regions,
            selectedRegion = selectedRegion,
            variants = visibleVariants,
            currentVariantId = currentVariantId,
            onSelectRegion = { selectedRegion = it },
            onVariant = onVariant,
            onClose = onClose
        )
    }
}
