package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import kotlinx.coroutines.CoroutineScope

/**
 * Clicking merges the channel at targetId, passed as sourceId, into the clicked channel c.id. The
 * label joins name and confidence: displayName "News" with confidence 87 shows "News  ·  87%".
 */
private class MergeChannelItemContent(
    private val items: List<CanonicalChannelEntity>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val targetId: String,
    private val nav: NavHostController,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // The Compose plugin compiles this lambda to (LazyItemScope, Int, Composer, Int) -> Unit.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
  val c = items[index]

  FocusButton(
    text = "${c.displayName}  ·  ${c.confidence}%",
    onClick = {
      scope.mergeCanonicalChannel(
        vm = vm,
        sourceId = targetId,
        targetId = c.id,
        channelName = c.displayName,
        nav = nav,
      )
    },
    modifier = Modifier
      .fillMaxWidth(),
  )
}

    /**
     * The cast relies on content taking Composer and changed as its last two arguments.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
	itemScope: LazyItemScope,
	index: Int,
	composer: Composer,
	changed: Int,
    ) { (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(itemScope, index, composer, changed) }
}
