package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.ChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.Panel
import br.com.aldetra.tv.ui.theme.AppColors

// Channel selection menu: a column with a title, a close button, region chips and the
// variant list.
@Composable
fun ChannelSelectionMenu(
    channel: ChannelEntity?,
    variants: List<ChannelVariantEntity>,
    selectedId: Long?,
    onAuto: () -> Unit,
    onClose: () -> Unit,
    onVariant: (ChannelVariantEntity) -> Unit
) {
    val requester = remember { FocusRequester() }
    // Focus moves to the automatic button whenever the variant list or the selected id changes,
    // and only when there are variants. Any exception from requestFocus (for example, before the
    // requester is attached) is ignored.
    LaunchedEffect(variants, selectedId) { if (variants.isNotEmpty()) runCatching { requester.requestFocus() } }
    val regions = remember(variants) {
        // Variants whose region shows as "-" get no chip. Duplicates are removed because the chips
        // use the region text as their lazy-list key, which must be unique.
        variants.map { it.displayRegion() }.filter { it != "-" }.distinct().sorted()
    }
    // The region filter resets only when the channel id changes. A new variant list for the same
    // channel keeps the old choice, which can leave no matching variants.
    val selectedRegion = remember(channel?.id) { mutableStateOf<String?>(null) }
    // A null region means "Todas", so every variant is listed.
    val visibleVariants = selectedRegion.value?.let { region -> variants.filter { it.displayRegion() == region } } ?: variants
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Panel(Modifier.fillMaxWidth(0.84f).fillMaxHeight(0.88f)) {
        Column(Modifier.padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text("Canal", style = MaterialTheme.typography.headlineSmall); Spacer(Modifier.weight(1f)); FocusButton("Fechar", onClose) }
            Text("Escolha a região e a variante que deseja assistir.", color = AppColors.textSecondary, modifier = Modifier.padding(top = 4.dp, bottom = 12.dp))
            FocusButton("Automático · usar preferências", onAuto, modifier = Modifier.fillMaxWidth().focusRequester(requester))
            if (regions.isNotEmpty()) {
                Text("Região", color = AppColors.textSecondary, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    item { FocusButton("Todas", { selectedRegion.value = null }, selected = selectedRegion.value == null) }
                    items(regions, key = { it }) { region -> FocusButton(region, { selectedRegion.value = region }, selected = selectedRegion.value == region) }
                }
            }
            Text("Variações", color = AppColors.textSecondary, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
            // Variant ids serve as lazy-list keys and must be unique within the list.
            if (visibleVariants.isEmpty()) Text("Nenhuma variação disponível.", color = AppColors.textSecondary) else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) { items(visibleVariants, key = { it.id }) { v ->
                FocusButton(v.quality.ifBlank { "Variante" }, { onVariant(v) }, selected = v.id == selectedId, maxLines = 2, modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp))
            } }
        }
    } }
}
