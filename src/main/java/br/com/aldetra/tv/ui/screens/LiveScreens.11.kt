package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun PlayerCategoryDrawer(
    focusRequester: FocusRequester,
    categoryListState: LazyListState,
    categoryOptions: List<PlayerCategoryOption>,
    currentCategoryOrdinal: Int,
    onCurrentCategoryFocused: () -> Unit,
    focusedCategoryKey: String?,
    onCategorySelected: (PlayerCategoryOption?) -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Categorias", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            FocusButton("Fechar", onClick = onClose)
        }
        Text(
            "→ volta ao mini guia",
            color = AppColors.textSecondary,
            modifier = Modifier.padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        LazyColumn(
            state = categoryListState,
            verticalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            playerCategoryOptions(
                options = categoryOptions,
                onSelect = onCategorySelected,
                currentCategoryOrdinal = currentCategoryOrdinal,
                focusRequester = focusRequester,
                selectedKey = focusedCategoryKey,
                onFocusChanged = onCurrentCategoryFocused,
            )
        }
    }
}
private fun LazyListScope.playerCategoryOptions(
    options: List<PlayerCategoryOption>,
    currentCategoryOrdinal: Int,
    focusRequester: FocusRequester,
    selectedKey: String?,
    onFocusChanged: () -> Unit,
    onSelect: (PlayerCategoryOption?) -> Unit,
) {
    itemsIndexed(
        items = options,
        // The option without a key is the "all categories" entry
        key = { _, option -> option.key ?: "all" },
    ) { idx, option ->
        val isCurrent = idx == currentCategoryOrdinal
        // When selectedKey is null, the "all" entry (null key) is the one marked focused.
        val isFocused = option.key == selectedKey
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            NavItem(
                text = option.label,
                selected = isCurrent,
                focused = isFocused,
                compact = true,
                leading = if (option.key == null) Icons.Default.List else Icons.Default.Tv,
                focusRequester = if (isCurrent) focusRequester else null,
                onFocusChanged = onFocusChanged,
            ) {
                onSelect(option)
            }
            if (isCurrent) {
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    tint = AppColors.hotGreen,
                    modifier = Modifier.padding(start = 8.dp).size(14.dp),
                )
            }
        }
    }
}
@Composable
private fun BoxScope.QualityMenu(
    source: String,
    onChoose: (QualityPreference) -> Unit,
    onAdvanced: () -> Unit,
) {
    val focusRequester = remember { FocusRequester() }
    // Waits one frame so the requester is attached to the composed menu before focus is asked for;
    // requesting focus on a requester with no attached node throws.
    LaunchedEffect(Unit) {
        withFrameNanos { }
        focusRequester.requestFocus()
    }
    // This order is the order shown, with AUTO first and focused first only if the content puts
    // the requester on it.
    val entries = listOf(
        QualityPreference.AUTO,
        QualityPreference.UHD4K,
        QualityPreference.FHD,
        QualityPreference.HD,
        QualityPreference.SD,
    )
    Surface(
        modifier = Modifier.align(Alignment.BottomEnd).padding(28.dp).focusGroup(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.9f),
    ) {
        qualityMenuContent(source, entries, onAdvanced, onChoose, focusRequester)
    }
}
