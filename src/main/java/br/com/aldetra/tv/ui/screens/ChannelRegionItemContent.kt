package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.ui.components.FocusButton

/**
 * Selection compares plain strings, so duplicate region strings in items all show as selected
 * together.
 */
private class ChannelRegionItemContent(
    private val items: List<String>,
    private val regionState: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // The Compose plugin compiles this lambda to (LazyItemScope, Int, Composer, Int) -> Unit.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
  val r = items[index]

  FocusButton(
    text = r,
    onClick = { regionState.value = r },
    selected = regionState.value == r,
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
