/*
 * Three Compose screens describe the active server: its account and last sync, how well its
 * channels match the programme guide, and how its streams were grouped into channels. Each screen
 * reads the active server from the view model and remembers a per-server flow from the library,
 * keyed by server id. When no server is active, it falls back to a constant flow, so a change of
 * server swaps the flow being collected. The live channel list comes from view-model state. All
 * three render through the shared DiagnosticsPage scaffold, adding items to its lazy list.
 */
package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.SyncReportEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.flowOf

// Diagnostics of the active server: the account and the last sync, the guide, and how the
// streams were organised into channels. They show what the data layer recorded.

@Composable
private fun DiagnosticsPage(title: String, subtitle: String, nav: NavHostController, content: LazyListScope.() -> Unit) {
    // The list takes the remaining height through weight(1f), so the header stays on top and the
    // back button stays visible below, however many items the list holds.
    Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 28.dp)) {
        TvPageHeader(title, subtitle)
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
        FocusButton("Voltar", { nav.popBackStack() }, Modifier.padding(top = 12.dp))
    }
}

@Composable
private fun DiagnosticLine(label: String, value: String, color: Color = AppColors.textPrimary) {
    // Renders as "label: value" on one line; the colour defaults to the primary text colour.
    Text("$label: $value", color = color, style = MaterialTheme.typography.bodyLarge)
}

/**
 * Formats epoch milliseconds with the default time zone and a Brazilian Portuguese locale,
 * building a new formatter on every call.
 */
private fun formatTime(ms: Long) = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale("pt", "BR")).format(Date(ms))

@Composable
fun ServerDiagnosticsScreen(vm: AppViewModel, nav: NavHostController) {
    val server by vm.activeServer.collectAsStateWithLifecycle()
    // Keying remember on the server id recreates the flow only when the active server changes;
    // without the key, each recomposition would start a fresh collection. With no server,
    // flowOf(null) emits a single null.
    val reportFlow = remember(server?.id) { server?.id?.let(vm.container.library::syncReport) ?: flowOf(null) }
    // Starts at null, so the panel reads "no sync recorded" until the flow's first emission
    // arrives.
    val report: SyncReportEntity? by reportFlow.collectAsState(initial = null)
    DiagnosticsPage("Diagnóstico do servidor", "Conta e última sincronização do servidor ativo", nav) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val active = server
        if (active == null) {
            item { EmptyState("Nenhum servidor ativo", "Adicione ou ative um servidor em Servidores.") }
            // Leaves the builder lambda after the empty state, so no server or report panels are
            // added.
            return@DiagnosticsPage
        }
        item {
            TvPanel(Modifier.fillMaxWidth()) {
                DiagnosticLine("Servidor", active.name)
                DiagnosticLine("Endereço", active.baseUrl.orEmpty())
                DiagnosticLine("Conta", active.status ?: "desconhecida")
                DiagnosticLine("Região", active.preferredRegion ?: "não definida")
            }
        }
        val last = report
        item {
            TvPanel(Modifier.fillMaxWidth()) {
                if (last == null) {
                    Text("Nenhuma sincronização registrada.", color = AppColors.textSecondary)
                } else {
                    // Shows the start and finish of the last sync, in that order.
                    DiagnosticLine("Última sincronização", "${formatTime(last.startedAt)} → ${formatTime(last.finishedAt)}")
                    DiagnosticLine("Resultado", if (last.success) "concluída" else "falhou", if (last.success) AppColors.success else AppColors.error)
                    // Failure step and error text appear only when the report holds them.
                    last.failedStep?.let { DiagnosticLine("Etapa com falha", it, AppColors.error) }
                    last.error?.let { DiagnosticLine("Erro técnico", it, AppColors.error) }
                    DiagnosticLine(
                        "Itens",
                        "${last.liveStreams} streams ao vivo, ${last.channels} canais, ${last.movies} filmes, ${last.series} séries, " +
                            "${last.programs} programas, ${last.epgChannels} canais de EPG",
                    )
                    Text("Etapas", color = AppColors.textMuted)
                    // Steps are stored as one string and split into lines, one Text per line; an
                    // empty string still yields one empty line.
                    last.steps.lines().forEach { Text(it, color = AppColors.textSecondary) }
                }
            }
        }
    }
}

@Composable
fun EpgDiagnosticsScreen(vm: AppViewModel, nav: NavHostController) {
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    val customizations by vm.channelCustomizations.collectAsStateWithLifecycle()
    // Program count for the active server, or a constant 0 when none is active.
    val countFlow = remember(server?.id) { server?.id?.let(vm.container.library::epgProgramCount) ?: flowOf(0) }
    val programs by countFlow.collectAsState(initial = 0)
    // Keyed on both the server id and the program count, so the set of guide ids is reloaded
    // whenever the count changes. It converts to a set for the membership checks below, and is
    // empty with no server.
    val guideIds by produceState(emptySet<String>(), server?.id, programs) {
        value = server?.id?.let { vm.container.library.availableEpgIds(it).toSet() }.orEmpty()
    }
    // Maps a logical channel id to its manually chosen EPG id; with duplicate channel ids,
    // associate keeps the last one.
    val overrides = remember(customizations) { customizations.associate { it.logicalChannelId to it.epgChannelId } }
    // A manual override wins over the channel's own id, and a null id never matches. Example: 10
    // channels, 7 with an id in the guide, gives 7 with EPG and 3 without.
    val withGuide = live.count { (overrides[it.id] ?: it.epgChannelId) in guideIds }
    DiagnosticsPage("Diagnóstico do EPG", "Guia do servidor ativo e o id de EPG de cada canal", nav) {
        item {
            TvPanel(Modifier.fillMaxWidth()) {
                DiagnosticLine("Programas indexados", programs.toString())
                DiagnosticLine("Canais no guia do servidor", guideIds.size.toString())
                DiagnosticLine("Canais com EPG", withGuide.toString(), AppColors.success)
                DiagnosticLine("Canais sem EPG", (live.size - withGuide).toString(), AppColors.warning)
            }
        }
        // Keying items by channel id keeps each row's identity across list updates.
        items(live, key = { it.id }) { channel ->
            val override = overrides[channel.id]
            val epgId = override ?: channel.epgChannelId
            val source = if (override != null) "definido manualmente" else "automático"
            DiagnosticLine(
                channel.displayName,
                "${epgId ?: "sem id de EPG"} ($source)" + if (epgId != null && epgId !in guideIds) " · não está no guia" else "",
                if (epgId != null && epgId in guideIds) AppColors.textPrimary else AppColors.warning,
            )
        }
    }
}

@Composable
fun MappingDiagnosticsScreen(vm: AppViewModel, nav: NavHostController) {
    val server by vm.activeServer.collectAsStateWithLifecycle()
    val live by vm.live.collectAsStateWithLifecycle()
    // Stream variants for the active server, or an empty list when none is active.
    val variantsFlow = remember(server?.id) { server?.id?.let(vm.container.library::serverVariants) ?: flowOf(emptyList()) }
    val variants: List<ChannelVariantEntity> by variantsFlow.collectAsState(initial = emptyList())
    // groupBy keeps each channel's variants in the order the flow delivered them.
    val byChannel = remember(variants) { variants.groupBy { it.logicalChannelId } }
    // Only "NAME" counts as unmatched and only "CATALOG" as recognised. Any other source is in
    // neither count, so the two need not sum to the channel total.
    val unmatched = live.filter { it.mappingSource == "NAME" }
    DiagnosticsPage("Organização dos canais", "Como os streams do servidor foram agrupados em canais", nav) {
        item {
            TvPanel(Modifier.fillMaxWidth()) {
                // Streams are counted as variants, so one channel with three variants adds three.
                DiagnosticLine("Streams", variants.size.toString())
                DiagnosticLine("Canais", live.size.toString())
                DiagnosticLine("Reconhecidos pelo catálogo", live.count { it.mappingSource == "CATALOG" }.toString(), AppColors.success)
                DiagnosticLine("Sem correspondência no catálogo", unmatched.size.toString(), AppColors.warning)
                // Lists unmatched channel names with the default ", " separator.
                if (unmatched.isNotEmpty()) Text(unmatched.joinToString { it.displayName }, color = AppColors.textSecondary)
            }
        }
        items(live, key = { it.id }) { channel ->
            TvPanel(Modifier.fillMaxWidth()) {
                Text(channel.displayName, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text("${channel.mappingSource} · ${channel.confidence}% · ${channel.canonicalKey}", color = AppColors.textMuted)
                // A channel with no variants shows only its header lines.
                byChannel[channel.id].orEmpty().forEach { variant ->
                    Text(
                        "${variant.sourceName} — ${variant.resolutionClass} ${variant.codec} · ${variant.displayRegion()}",
                        color = AppColors.textSecondary,
                    )
                }
            }
        }
    }
}
