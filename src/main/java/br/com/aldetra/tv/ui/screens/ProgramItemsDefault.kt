package br.com.aldetra.tv.ui.screens

// Default content type for the program list: no type for any item.
object ProgramItemsDefault : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
