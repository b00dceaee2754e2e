package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.components.FocusButton
import java.text.SimpleDateFormat
import java.util.Date

class ProgramItems(
    val programs: List<EpgProgramEntity>,
    val now: Long,
    val timeFormat: SimpleDateFormat,
    val selectedProgram: MutableState<EpgProgramEntity?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ): Unit {
        val program = programs[index]
        // A program is on air when start <= now < end.
        val active = now in program.startUtcMillis until program.endUtcMillis
        // The highlight shows what is on air, which is separate from the click-selected program.
        FocusButton(
            text = timeFormat.format(Date(program.startUtcMillis)) + "–" + timeFormat.format(Date(program.endUtcMillis)) + " · " + program.title,
            onClick = { selectedProgram.value = program },
            modifier = Modifier.width(300.dp),
            selected = active,
            enabled = true,
        )
    }
}
