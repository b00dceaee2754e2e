package br.com.aldetra.tv.ui.screens

import br.com.aldetra.tv.database.EpgProgramEntity

class ProgramItemsType(
    val contentType: (EpgProgramEntity) -> Any?,
    val programs: List<EpgProgramEntity>,
) : Function1<Int, Any?> {
    /**
     * The index must lie within programs, or the lookup throws.
     */
    override fun invoke(index: Int): Any? = contentType(programs[index])
}
