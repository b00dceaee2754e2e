package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.ui.theme.AppColors

// Bottom overlay shown over the player: channel title, quality badge, programme progress,
// signal health and remote-control hints.
@Composable
private fun PlayerOverlay(
    state: SmartPlayerState,
    current: EpgProgramEntity?,
    next: EpgProgramEntity?,
    showNumber: Boolean,
    showQuality: Boolean
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomStart) {
        Surface(
            color = Color.Black.copy(alpha = 0.72f),
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(Modifier.padding(horizontal = 36.dp, vertical = 20.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to a generic label when the stream has no title.
                    Text(state.title ?: "Canal", style = MaterialTheme.typography.headlineMedium)
                    if (showQuality) {
                        state.currentVariant?.let { variant ->
                            Spacer(Modifier.width(14.dp))
                            Surface(
                                color = AppColors.surfaceAlt,
                                contentColor = AppColors.textPrimary,
                                shape = MaterialTheme.shapes.small
                            ) {
                                // Branch order matters. An HEVC tag wins over any resolution, then
                                // the tiers run from highest down. Either dimension alone
                                // qualifies a tier, so 1920x800 is labelled FHD by width.
                                val label = when {
                                    variant.quality.contains("HEVC") -> "UHD · HEVC"
                                    variant.width >= 3000 || variant.height >= 1500 -> "4K HDR"
                                    variant.width >= 1900 || variant.height >= 1000 -> "FHD"
                                    variant.width >= 1200 || variant.height >= 700 -> "HD"
                                    else -> variant.quality.ifBlank { "SD" }
                                }
                                Text(label, modifier = Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = AppColors.textPrimary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
                if (current != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(current.title, style = MaterialTheme.typography.titleMedium)
                    // Clamped to at least 1 ms so a programme whose end equals or precedes its
                    // start cannot cause a division by zero below.
                    val total = (current.endUtcMillis - current.startUtcMillis).coerceAtLeast(1)
                    // Clamped to 0..total so the bar stays within 0..1 before the programme starts
                    // or after it ends. For a 20:00–21:00 slot at 20:15, the fraction is 900,000 /
                    // 3,600,000 = 0.25. The clock is read only during composition, so the bar
                    // moves only when the overlay recomposes.
                    val elapsed = (System.currentTimeMillis() - current.startUtcMillis).coerceIn(0, total)
                    // Fraction of the current programme already aired
                    val progress = remember(elapsed, total) { { elapsed.toFloat() / total } }
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .width(420.dp)
                            .padding(top = 5.dp)
                    )
                }
                if (next != null) {
                    Text(
                        text = "A seguir: ${next.title}",
                        color = AppColors.textSecondary,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // The health line shows whenever a variant is known, even when showQuality hides
                // the badge.
                state.currentVariant?.let { current ->
                    Text(
                        text = healthLabel(current.healthScore),
                        color = healthColor(current.healthScore),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                Text(
                    text = "↑/↓ trocar canal  •  OK informações · OK novamente menu  •  ← mini guia · ← categorias  •  → guia",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
    }
}
