package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * qualityState holds the enum name rather than the enum, so clicks store q.name and selection
 * matches on it. UHD4K is only relabelled "4K" for display.
 */
private class ChannelQualityItemContent(
    private val items: List<QualityPreference>,
    private val qualityState: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // The Compose plugin compiles this lambda to (LazyItemScope, Int, Composer, Int) -> Unit.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
  val q = items[index]

  FocusButton(
    text = if (q == QualityPreference.UHD4K) "4K" else q.name,
    onClick = { qualityState.value = q.name },
    selected = qualityState.value == q.name,
  )
}

    /**
     * The cast relies on content taking Composer and changed as its last two arguments.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
	scope: LazyItemScope,
	index: Int,
	composer: Composer,
	changed: Int,
    ) { (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed) }
}
