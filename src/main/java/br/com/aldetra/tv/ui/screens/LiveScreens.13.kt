package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
private fun AdvancedPlayerMenuContent(
    player: ExoPlayer,
    onClose: () -> Unit,
    onResizeMode: (Int) -> Unit,
    requester: FocusRequester
) {
    // Scrolls because the number of tracks depends on the stream and can exceed the screen height.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Informações e faixas", style = MaterialTheme.typography.headlineSmall)
        Text("Vídeo", color = AppColors.textSecondary)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The caller's requester sits on the first button so focus can be moved into the menu
            // when it opens.
            FocusButton(
                text = "Ajustar",
                onClick = { onResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT) },
                modifier = Modifier.focusRequester(requester)
            )
            FocusButton(
                text = "Preencher",
                onClick = { onResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL) }
            )
            FocusButton(
                text = "Zoom",
                onClick = { onResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM) }
            )
        }

        // Tracks are read straight from the player, not from Compose state, so the list and the
        // check marks only change when this menu recomposes for some other reason.
        val groups = player.currentTracks.groups
        val audioGroups = groups.filter { it.type == C.TRACK_TYPE_AUDIO }
        val textGroups = groups.filter { it.type == C.TRACK_TYPE_TEXT }
        Text("Áudio", color = AppColors.textSecondary)
        // With no audio groups there is nothing to override, so only a placeholder is shown.
        if (audioGroups.isEmpty()) {
            Text("Faixa padrão")
        } else {
            audioGroups.forEach { group ->
                for (index in 0 until group.length) {
                    val format = group.getTrackFormat(index)
                    // Falls back from label to language to a numbered name; numbering restarts in
                    // each group, so two groups can both show "Áudio 1".
                    val label = format.label ?: format.language ?: "Áudio ${index + 1}"
                    FocusButton(
                        text = label + if (group.isTrackSelected(index)) " ✓" else "",
                        onClick = {
                            player.trackSelectionParameters = player.trackSelectionParameters
                                .buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                                .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                                .build()
                        },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        Text("Legendas", color = AppColors.textSecondary)
        FocusButton(
            text = "Desativar",
            onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .build()
            },
            modifier = Modifier.fillMaxWidth()
        )
        textGroups.forEach { group ->
            for (index in 0 until group.length) {
                val format = group.getTrackFormat(index)
                val label = format.label ?: format.language ?: "Legenda ${index + 1}"
                FocusButton(
                    text = label + if (group.isTrackSelected(index)) " ✓" else "",
                    onClick = {
                        player.trackSelectionParameters = player.trackSelectionParameters
                            .buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .addOverride(TrackSelectionOverride(group.mediaTrackGroup, listOf(index)))
                            .build()
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        FocusButton("Fechar", onClose, modifier = Modifier.fillMaxWidth())
    }
}

@Composable
private fun ChannelRow(
    number: Int,
    channel: Channel,
    logoUrl: String? = null,
    onClick: () -> Unit
) {
    val cleanName = followItNameCleaner(channel.name)
    // With a logo the number is left out of the text, and the logo takes the leading slot;
    // otherwise the number is shown in both.
    SidebarItem(
        text = if (logoUrl != null) cleanName else "$number  $cleanName",
        selected = false,
        onClick = onClick,
        leading = {
            if (logoUrl != null) {
                Logo(logoUrl, cleanName)
            } else {
                Text(number.toString(), color = AppColors.textSecondary)
            }
        }
    )
}

@Composable
private fun Logo(url: String?, title: String) {
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        if (!url.isNullOrBlank()) {
            AppImage(url, title, modifier = Modifier.fillMaxSize(), alignment = Alignment.Center)
        } else {
            // Falls back to the first character of the title in upper case; an empty title gives
            // empty text.
            Text(title.take(1).uppercase(), maxLines = 1)
        }
    }
}

@Composable
private fun ChannelRowOld(number: Int, channel: Channel, onClick: () -> Unit) {
    // Bracketed forms are removed before bare "br", so no empty brackets are left behind.
    val cleanName = channel.name.replace("\uD83C\uDDE7\uD83C\uDDF7", "").replace("(br)", "").replace("[br]", "").replace("BR", "").replace("br", "").replace("  ", " ").trim()
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
    ) {
        // Pads to three digits, so 7 shows as "007"; 1234 stays as it is.
        Text(number.toString().padStart(3, '0'), color = AppColors.textMuted, modifier = Modifier.width(42.dp))
        Text(cleanName, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

private fun followItNameCleaner(raw: String): String {
    val replacements = listOf(
        "\uD83C\uDDE7\uD83C\uDDF7",
        "\uD83C\uDDE6\uD83C\uDDFA",
        "\uD83C\uDDFA\uD83C\uDDF8",
        "\uD83C\uDDE6\uD83C\uDDF1",
        "\uD83C\uDDE6\uD83C\uDDF2",
        "\uD83C\uDDE9\uD83C\uDDF4",
        "\uD83C\uDDE7\uD83C\uDDEC",
        "\uD83C\uDDE8\uD83C\uDDFF",
        "\uD83C\uDDEC\uD83C\uDDF7",
        "\uD83C\uDDEE\uD83C\uDDF9",
        "\uD83E\uDDBE",
        "\uD83C\uDFF4",
        "\uD83C\uDFF4\u200C\u2620\uFE0F",
        "(Direto dos Estudios)",
        "(fora do ar)",
        "(Fora do ar)",
        "|Reboot|",
        "|REBOOT|",
        "|Redirecionado|",
        "|REDIRECIONADO|",
        "Amazon\"",
        "\"Movistar",
        "Movistar",
        "MOVISTAR",
        ">||>",
        "||",
        ">>>",
        "\"",
        "|",
        "≡",
        "╠",
        "[BR]",
        "(BR)",
        "(br)",
        "[br]",
        "|br|",
        "BR /",
        "Brazil",
        "BRAZIL"
    )
    var cleaned = raw
    // Order matters: longer patterns are listed before the shorter ones inside them (">||>" before
    // "||" before "|", quoted forms before bare ones), so no leftover pieces remain.
    replacements.forEach { item ->
        cleaned = cleaned.replace(item, "")
    }
    return cleaned.replace("  ", " ").trim()
}
