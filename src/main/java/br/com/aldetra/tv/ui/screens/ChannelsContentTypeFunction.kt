/*
 * Adapts an item-based content-type lambda to take a list index, applying it to items[index].
 */
package br.com.aldetra.tv.ui.screens

class ChannelsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
