package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.EmptyState
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.theme.AppColors

// Content of the live TV screen's top-level box: the guide button row, the
// side panel and the channel list or empty state.
@Composable
internal fun BoxWithConstraintsScope.liveScreenBoxContent(
    navController: NavHostController,
    menuOpenState: MutableState<Boolean>,
    channels: List<*>,
    channelsByCategory: Map<*, *>,
    viewModel: AppViewModel,
    query: String,
    panelOpenState: MutableState<Boolean>,
    category: CustomCategoryEntity,
    hiddenIds: Set<*>,
    selectedCategoryState: State<*>,
    categories: List<*>,
    favoritesState: State<*>,
    guideButtonFocusRequester: FocusRequester,
    searchState: MutableState<*>,
    filterState: MutableState<*>,
    sortState: MutableState<*>,
    listFocusRequester: FocusRequester
) {
    // Narrow screens get tighter padding and a slimmer side panel.
    val horizontalPadding = if (maxWidth < 900.dp) 22.dp else 30.dp
    val panelWidth = if (maxWidth < 900.dp) 240.dp else 292.dp
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = horizontalPadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Moving focus onto this button closes the menu, even if the button is never clicked.
            FocusButton(
                "Guia",
                onClick = { navController.navigate("guide") },
                onFocused = { menuOpenState.value = false }
            )
        }
        // Both the empty state and the list use weight(1f), so they fill whatever width the panel
        // leaves, or the whole row when the panel is closed.
        Row(Modifier.fillMaxSize()) {
            if (panelOpenState.value) {
                // The padding comes after width, so it eats into panelWidth. On a narrow screen
                // that leaves 240 - 22 - 10 = 208dp across for the panel content.
                Surface(
                    modifier = Modifier
                        .width(panelWidth)
                        .fillMaxHeight()
                        .padding(start = horizontalPadding, end = 10.dp, bottom = 12.dp),
                    color = AppColors.surfaceAlt
                ) {
                    panelContent(
                        category, hiddenIds, navController, selectedCategoryState, categories,
                        favoritesState, guideButtonFocusRequester, searchState, filterState,
                        panelOpenState, sortState
                    )
                }
            }
            if (channels.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    // The action reopens the side panel so another category can be picked. This
                    // check looks only at channels, not at channelsByCategory.
                    EmptyState(
                        "Nenhum canal",
                        "A categoria est\u00e1 vazia ou os canais est\u00e3o ocultos.",
                        "Categorias",
                        { panelOpenState.value = true }
                    )
                }
            } else {
                // When the panel is open it already leaves 10dp on its right, so the list starts
                // only 6dp further in. When the panel is closed, the list takes the full
                // screen-edge padding.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentPadding = PaddingValues(
                        start = if (panelOpenState.value) 6.dp else horizontalPadding,
                        top = 8.dp,
                        end = horizontalPadding,
                        bottom = 12.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    channelListContent(
                        channels, channelsByCategory, viewModel, query, listFocusRequester,
                        navController, searchState, filterState, menuOpenState, panelOpenState, sortState
                    )
                }
            }
        }
    }
}
