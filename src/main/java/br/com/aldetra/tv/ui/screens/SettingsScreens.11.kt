package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.components.TvPanel
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import br.com.aldetra.tv.ui.theme.AppColors

@Composable
fun ColumnScope.adultContentPanelContent(
    model: AppViewModel,
    state: State<TechnicalSettings>,
    sessionAuthorized: Boolean
) {
    TvSettingToggle(
        "Ocultar conteúdos bloqueados",
        "Quando ativado, categorias e itens bloqueados deixam de aparecer nas listas. O bloqueio continua ativo mesmo quando oculto.",
        adultContentSettings(state).hideBlockedContent,
        onChange = { hide ->
            model.updateSettings(adultContentSettings(state).copy(hideBlockedContent = hide))
        }
    )
    // The notice only appears while the session is authorized.
    if (sessionAuthorized) {
        Text("Sessão de configuração autorizada: novos bloqueios/desbloqueios não pedirão o PIN novamente até o app ser encerrado ou o PIN ser alterado.", color = AppColors.success, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun LazyItemScope.adultContentChannelItems(channels: List<CanonicalChannelEntity>, state: MutableState<String>) {
    SectionTitle("TV ao vivo — canais individuais")
    TvTextField(adultContentSearch(state), {
        setAdultContentSearch(state, it)
    }, "Filtrar pelo nome do canal", Modifier.fillMaxWidth(), placeholder = "Ex.: Adult, Playboy, Canal X")
    Text("${channels.size} canais encontrados", color = AppColors.textSecondary, modifier = Modifier.padding(top = 6.dp))
}

/**
 * Each source gets its own prefix, so equal IDs from different tables stay apart: a custom
 * category with id 5 gives "custom:5", a server category "5" gives "server:5".
 */
fun adultContentCustomKey(it: CustomCategoryEntity) = "custom:${it.id}"

fun adultContentServerKey(it: RawLiveCategoryEntity) = "server:${it.categoryId}"

fun adultContentVodKey(it: VodCategoryEntity) = "vodcat:${it.categoryId}"

fun adultContentSeriesKey(it: SeriesCategoryEntity) = "seriescat:${it.categoryId}"

fun adultContentChannelKey(it: CanonicalChannelEntity) = "channel:${it.id}"

@Composable
private fun ParentalBlockRow(model: AppViewModel, profileId: String?, type: String, itemId: String, title: String, enabled: Boolean, sessionAuthorized: Boolean, onSessionAuthorized: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on the row's identity, so a reused row goes back to false for a new item. It shows
    // unblocked until the lookup below finishes.
    val blocked = remember(profileId, type, itemId) { mutableStateOf(false) }
    // Without a profile nothing counts as blocked
    LaunchedEffect(profileId, type, itemId) {
        // A null profile makes the left side null, and "== true" turns that into false rather than
        // a nullable Boolean.
        setParentalBlocked(blocked, profileId?.let { model.container.library.isBlocked(it, type, itemId) } == true)
    }
    TvPanel(Modifier.fillMaxWidth()) {
        parentalBlockRowContent(model, profileId, scope, blocked, type, itemId, enabled, sessionAuthorized, onSessionAuthorized, title, this)
    }
}

private fun isParentalBlocked(state: MutableState<Boolean>) = state.value

private fun setParentalBlocked(state: MutableState<Boolean>, block: Boolean) {
    state.value = block
}
