package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.components.FocusButton

class VariantItems(
    val variants: List<ChannelVariantEntity>,
    val currentVariantId: Long?,
    val onVariant: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit {
        val variant = variants[index]
        // A null currentVariantId matches no variant, so no row gets the marker.
        val isCurrent = currentVariantId == variant.id
        // Variants without a region are grouped under one fallback label.
        val region = variant.region ?: "Nacional/indefinida"
        val prefix = if (isCurrent) "▶ " else ""
        // First line has the marker, region, resolution class and codec; second line has the
        // source name.
        FocusButton(
            text = prefix + region + " · " + variant.resolutionClass + " · " + variant.codec + "\n" + variant.sourceName,
            onClick = { onVariant(variant.id) },
            modifier = Modifier.fillMaxWidth(),
            selected = isCurrent,
        )
    }
}
