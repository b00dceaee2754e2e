package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.launch

@Composable
fun MergeChannelsScreen(
    vm: AppViewModel,
    nav: NavHostController,
    targetId: String,
) {
    val allChannels by vm.live.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // This is null until the live list contains the channel. The effect below is keyed on its name
    // so it runs again once the channel appears.
    val target = remember(allChannels, targetId) { allChannels.firstOrNull { it.id == targetId } }
    var query by rememberSaveable(targetId) { mutableStateOf("") }
    // Saved per target so the name is pre-filled only once. After a configuration change the
    // user's edited or cleared filter is not overwritten again.
    var initialized by rememberSaveable(targetId) { mutableStateOf(false) }

    // Pre-fill the filter with the target channel's name once it is known.
    LaunchedEffect(target?.displayName) {
        if (!initialized) {
            if (target != null) {
                query = target.displayName
                initialized = true
            }
        }
    }

    // The target itself is excluded, so a channel can never be offered for merging with itself.
    // Results are ordered by match rank, then by case-insensitive name.
    val options = remember(allChannels, targetId, query) {
        // Trimmed so that stray spaces around the typed text do not remove matches.
        val cleanQuery = query.trim()
        allChannels
            .asSequence()
            .filter { it.id != targetId }
            .filter { it.matchesQuery(cleanQuery) }
            .sortedWith(compareBy<CanonicalChannelEntity>({ sortRank(cleanQuery, it) }, { it.displayName.lowercase() }))
            .toList()
    }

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
        Text(
            "${options.size} opções",
            color = AppColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        )
        if (options.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("Nenhum canal encontrado.", color = AppColors.textSecondary)
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keyed by id so item identity stays stable while the filter changes.
                items(options, key = { it.id }) { channel ->
                    FocusButton(channel.displayName, onClick = {
                        scope.launch {
                            vm.mergeChannels(targetId, channel.id)
                            // Navigation back happens only after mergeChannels returns.
                            nav.popBackStack()
                        }
                    })
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        FocusButton("Cancelar", onClick = { nav.popBackStack() })
    }
}

private fun CanonicalChannelEntity.matchesQuery(query: String): Boolean {
    // A blank or all-space filter lists every channel except the target.
    if (query.isBlank()) return true
    return displayName.contains(query, ignoreCase = true) ||
        canonicalKey.contains(query, ignoreCase = true) ||
        resolvedCategory().contains(query, ignoreCase = true) ||
        countryPrefix.contains(query, ignoreCase = true)
}

/**
 * With the query "globo", a channel named "Globo" ranks 0, "Globo News" ranks 1, and one matching
 * only by key ranks 2. A match only on countryPrefix gets 4 and sorts last.
 */
private fun sortRank(query: String, channel: CanonicalChannelEntity): Int {
    // With a blank query every channel gets the same rank, so the order is purely alphabetical.
    if (query.isBlank()) return 1
    return when {
        channel.displayName.equals(query, ignoreCase = true) -> 0
        channel.displayName.contains(query, ignoreCase = true) -> 1
        channel.canonicalKey.contains(query, ignoreCase = true) -> 2
        channel.resolvedCategory().contains(query, ignoreCase = true) -> 3
        else -> 4
    }
}
