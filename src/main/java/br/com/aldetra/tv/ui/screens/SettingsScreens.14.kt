package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvPageHeader
import br.com.aldetra.tv.ui.components.TvPanel
import kotlinx.coroutines.launch
import androidx.navigation.NavHostController

@Composable
fun CategoryEditorScreen(
    model: AppViewModel,
    controller: NavHostController,
    type: String,
    categoryId: String
) {
    val liveCategories by model.liveCategories.collectAsStateWithLifecycle()
    val customizations by model.categoryCustomizations.collectAsStateWithLifecycle()
    val customCategories by model.customCategories.collectAsStateWithLifecycle()
    val active by model.activeServer.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Each lookup runs only for its own type and yields null otherwise, so at most one source
    // applies.
    val customized = remember(customCategories, type, categoryId) {
        if (type == "custom") customCategories.firstOrNull { it.id == categoryId } else null
    }
    val server = remember(liveCategories, type, categoryId) {
        if (type == "server") liveCategories.firstOrNull { it.categoryId == categoryId } else null
    }
    val save = remember(customizations, type, categoryId) {
        if (type == "server") customizations.firstOrNull { it.categoryId == categoryId } else null
    }
    // The name falls back from the custom category, to the saved override, to the server name,
    // then to "". So a server category "Esportes" with an override "Futebol" starts as "Futebol".
    val initialName = customized?.name ?: save?.customName ?: server?.name.orEmpty()
    val initialHidden = customized?.hidden ?: save?.hidden ?: false
    // Keyed on the initial value, so the field resets when the stored data changes, but typing
    // keeps it because initialName stays the same.
    val name = remember(type, categoryId, initialName) { mutableStateOf(initialName) }
    val hidden = remember(type, categoryId, initialHidden) { mutableStateOf(initialHidden) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 30.dp, vertical = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TvPageHeader(
                "Editar categoria",
                when {
                    type == "server" -> "Categoria do servidor"
                    // An id ending in ":my-tv" gets the "Minha TV" subtitle instead of the generic
                    // one.
                    categoryId.endsWith(":my-tv") -> "Minha TV"
                    else -> "Categoria personalizada"
                }
            )
            Spacer(Modifier.weight(1f))
            FocusButton("Voltar", remember(controller) { { controller.popBackStack() } })
        }
        Spacer(Modifier.height(18.dp))
        // Shows the not-found state when the looked-up category is gone. Any other type passes
        // this check and shows the editor.
        if ((type == "custom" && customized == null) || (type == "server" && server == null)) {
            EmptyState(
                "Categoria não encontrada",
                "Ela pode ter sido removida ou o servidor atual foi alterado.",
                "Voltar",
                remember(controller) { { controller.popBackStack() } }
            )
        } else {
            TvPanel(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Nome exibido") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Ocultar categoria", modifier = Modifier.weight(1f))
                    Switch(checked = hidden.value, onCheckedChange = { hidden.value = it })
                }
                
                if (type == "server" && server != null) {
                    FocusButton("Remover dos disponíveis para esta playlist", {
                        scope.launch {
                            val cat = server!!
                            
                            // Garante que o canal "Minha TV" (ID 578CAB51BF15B7F7D8D9B03FADAA99C5) fique sempre visível
                            if (cat.categoryId.uppercase() == "578CAB51BF15B7F7D8D9B03FADAA99C5" || 
                                cat.name.contains("Minha TV", ignoreCase = true)) {
                                android.widget.Toast.makeText(
                                    model.getContext(),
                                    "A categoria 'Minha TV' não pode ser removida da lista.",
                                    android.widget.Toast.LENGTH_SHORT
                                ).show()
                                return@launch
                            }

                            // 1. Salva override para esconder a categoria
                            model.setCategoryHidden(cat.serverId, cat.categoryId, cat.type, true)
                            // 2. Remove permanentemente a categoria e seus canais associados do cache local
                            model.repository.deleteLiveCategoryPermanently(cat.serverId, cat.categoryId)
                            // 3. Volta para a tela anterior
                            controller.popBackStack()
                        }
                    }, enabled = true)
                }
                
                FocusButton("Salvar alterações", {
                    scope.launch {
                        if (type == "custom" && customized != null) {
                            model.saveCustomCategory(customized.id, name.value, hidden.value)
                        } else if (type == "server") {
                            // The server's own name is passed along with the edited name.
                            model.setCategoryName(server!!.serverId, server.categoryId, server.type, name.value, server.name)
                            model.setCategoryHidden(server.serverId, server.categoryId, server.type, hidden.value)
                        }
                        controller.popBackStack()
                    }
                }, enabled = name.value.isNotBlank(), primary = true)
            }
        }
    }
}
