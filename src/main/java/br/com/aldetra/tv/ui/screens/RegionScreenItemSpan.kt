/*
 * Wraps a per-item grid span function so callers pass an index; the item is read from items first.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class RegionScreenItemSpan(
    private val span: (LazyGridItemSpanScope, Any?)->GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int)->GridItemSpan {
    /**
     * An index outside items throws before span is ever called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
