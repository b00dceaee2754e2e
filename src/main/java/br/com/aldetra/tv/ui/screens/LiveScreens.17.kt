package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.TvButton
import br.com.aldetra.tv.ui.components.TvCard
import br.com.aldetra.tv.ui.components.TvListItem
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One guide line: a fixed-width channel tile that plays the channel, followed by up to 24 program
 * cards from the channel's EPG.
 */
@Composable
private fun GuideRow(model: AppViewModel, channel: CanonicalChannelEntity, title: String, logoUrl: String, onPlay: () -> Unit) {
    // The EPG flow is recreated only when the channel changes.
    val programs = remember(channel.id) { model.container.library.epg(channel.id) }.collectAsState(emptyList())
    val selectedProgram = remember { mutableStateOf<EpgProgramEntity?>(null) }
    // The formatter is remembered so it is not rebuilt on every recomposition. It uses the
    // device's default time zone.
    val formatter = remember { SimpleDateFormat("HH:mm") }
    // This is read once per recomposition and does not tick, so the widened "current" card only
    // moves when the row recomposes.
    val now = System.currentTimeMillis()
    TvPanel(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp), verticalAlignment = Alignment.CenterVertically) {
            TvListItem(
                title = title,
                subtitle = "Assistir canal",
                imageUrl = logoUrl,
                onClick = onPlay,
                modifier = Modifier.width(270.dp),
                height = 68.dp,
                imageAspectRatio = 1f,
                fitImage = true,
            )
            Spacer(Modifier.width(12.dp))
            // The initial value is emptyList(), so "Sem programação" also shows until the flow's
            // first emission.
            if (programs.value.isEmpty()) {
                Text("Sem programação", color = AppColors.textSecondary)
            } else {
                LazyRow(contentPadding = PaddingValues(end = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the first 24 programs get cards. Keying by id keeps each card's state
                    // tied to its program when the list changes.
                    items(programs.value.take(24), key = { it.id }) { program ->
                        val end = program.stopAtMs ?: (program.startAtMs + 30 * 60_000L)
                        TvCard(
                            title = program.title,
                            subtitle = "${formatter.format(Date(program.startAtMs))} | ${formatter.format(Date(end))}",
                            modifier = Modifier.width(if (now in program.startAtMs until end) 250.dp else 210.dp),
                            height = 84.dp,
                            onClick = { selectedProgram.value = program },
                        )
                    }
                }
            }
        }
    }
    // A non-null selection shows the dialog. Every button and dismiss path resets it to null.
    selectedProgram.value?.let { program ->
        AlertDialog(
            onDismissRequest = { selectedProgram.value = null },
            title = { Text(program.title) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // This uses the same 30-minute fallback as the cards when stopAtMs is null, so
                    // the dialog shows the same time range. For example, a start of 20:00 shows
                    // 20:00 | 20:30.
                    val end = program.stopAtMs ?: (program.startAtMs + 30 * 60_000L)
                    AppText.Meta("${formatter.format(Date(program.startAtMs))} | ${formatter.format(Date(end))}", color = AppColors.textSecondary)
                    AppText.Body2(program.description.ifBlank { "Sem descricao disponivel." }, maxLines = 5, overflow = TextOverflow.Ellipsis)
                }
            },
            confirmButton = {
                TvButton(text = "Assistir", onClick = {
                    selectedProgram.value = null
                    onPlay()
                })
            },
            dismissButton = { TvButton(text = "Fechar", onClick = { selectedProgram.value = null }) },
        )
    }
}
