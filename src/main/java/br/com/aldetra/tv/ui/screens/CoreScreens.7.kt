package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import br.com.aldetra.tv.BuildConfig
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.OperationState
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.LoadingState
import br.com.aldetra.tv.ui.components.QrCode
import br.com.aldetra.tv.ui.components.StatusPill
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * Holds what one QR card shows. content is the text encoded into the QR code.
 */
data class QrWidget(
    val label: String,
    val helper: String,
    val content: String,
)

@Composable
fun RegionScreen(model: AppViewModel, sourceId: String, controller: NavHostController) {
    Box(Modifier.fillMaxSize().padding(28.dp), Alignment.Center) {
        TvPanel(Modifier.widthIn(max = 1040.dp).fillMaxWidth()) {
            TvPageHeader(
                title = "Qual é seu estado?",
                subtitle = "Isso prioriza afiliadas regionais. Você pode alterar a preferência por canal depois.",
            )
            Spacer(Modifier.height(22.dp))
            // Keyed on model, sourceId and controller, so the lambda is reused across
            // recompositions and rebuilt whenever one of them changes. This stops it from keeping
            // an old sourceId.
            val selectNone = remember(model, sourceId, controller) {
                {
                    model.setRegion(sourceId, null)
                    controller.navigate(Routes.sync(sourceId))
                }
            }
            // A null region means no regional preference. The flow still goes on to sync the same
            // source.
            FocusButton("Não definir região", selectNone, Modifier.fillMaxWidth())
            Spacer(Modifier.height(12.dp))
            // With 48dp buttons and 8dp gaps, six rows take 6*48 + 5*8 = 328dp and fit under the
            // 340dp cap. That shows up to 36 codes before the grid has to scroll.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                modifier = Modifier.fillMaxWidth().heightIn(max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val codes = BrazilianStates.codes
                items(codes) { code ->
                    FocusButton(
                        text = code,
                        onClick = {
                            model.setRegion(sourceId, code)
                            controller.navigate(Routes.sync(sourceId))
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        compact = true,
                    )
                }
            }
        }
    }
}

@Composable
fun SyncScreen(vm: AppViewModel, nav: NavHostController, serverId: String) {
    val operation by vm.operation.collectAsStateWithLifecycle()
    // Keyed on serverId, so the sync starts once per id entering composition. Recompositions
    // caused by operation changes do not restart it, while a new serverId cancels the effect and
    // launches it again.
    LaunchedEffect(serverId) { vm.sync(serverId) }
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        // The delegated operation is copied into a local val so each branch can smart-cast it and
        // read its label, count or message.
        when (val state = operation) {
            is OperationState.Working -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) {
                Text("Sincronizando", color = AppColors.textMuted)
                Text("Baixando e indexando o catálogo", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                Text(state.label, color = AppColors.textSecondary)
                LoadingState("Isso pode levar alguns segundos em listas grandes.")
            }

            is OperationState.Success -> TvPanel(Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp)) {
                Text("Sincronização concluída", color = AppColors.textMuted)
                Text("${state.count} itens prontos para navegar", color = AppColors.success, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(20.dp))
                FocusButton("Entrar no catálogo", { nav.navigate(Routes.catalog(serverId)) }, Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                FocusButton("Sincronizar novamente", { vm.sync(serverId) }, Modifier.fillMaxWidth(), secondary = true)
            }

            is OperationState.Error -> Surface(
                modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(28.dp),
                shape = RoundedCornerShape(18.dp),
                color = AppColors.surface,
                contentColor = AppColors.textPrimary,
                border = BorderStroke(1.dp, AppColors.error.copy(alpha = 0.70f)),
            ) {
                Column(Modifier.padding(26.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    StatusPill("Falha na sincronização", AppColors.error)
                    Text(state.message, color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.height(8.dp))
                    FocusButton("Tentar novamente", { vm.sync(serverId) }, Modifier.fillMaxWidth(), secondary = true)
                    FocusButton("Editar fonte", { nav.navigate(Routes.EDIT_SOURCE) }, Modifier.fillMaxWidth(), secondary = true)
                }
            }

            else -> LoadingState()
        }
    }
}

@Composable
private fun QrPairCard(widget: QrWidget, modifier: Modifier) {
    TvPanel(
        modifier = modifier,
    ) {
        // Label and helper are cut to one line each, so long text cannot push the QR code out of
        // the panel.
        Text(widget.label, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(widget.helper, color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The encoded URL is shown as text only in debug builds. Release builds show just the
        // label, helper and QR code.
        if (BuildConfig.DEBUG) Text("URL: ${widget.content}", color = AppColors.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth(), Alignment.Center) {
            QrCode(widget.content, 148.dp)
        }
    }
}
