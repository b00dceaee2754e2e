package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.BrazilianStates
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.Routes
import br.com.aldetra.tv.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Click handlers and the dropdown menu content used by the variant editor row.
private fun onVariantAction1(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // launch returns at once, so the click handler never waits for the action. The work runs in
    // the given scope and stops if that scope is cancelled.
    scope.launch { variantAction1(model, entity) }
}

private fun onVariantAction2(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { variantAction2(model, entity) }
}

private fun onVariantAction3(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { variantAction3(model, entity) }
}

private fun openVariantMenu(menuOpen: MutableState<Boolean>) {
    VariantEditorRowLambda110(menuOpen, true)
}

private fun closeVariantMenu(menuOpen: MutableState<Boolean>) {
    VariantEditorRowLambda110(menuOpen, false)
}

@Composable
private fun ColumnScope.VariantMenuItems(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
    menuOpen: MutableState<Boolean>,
) {
    DropdownMenuItem(
        text = { ComposableSingletonsEditorScreens.lambda103137589App() },
        onClick = { onVariantMenuAction1(scope, menuOpen, model, entity) },
    )
    // One item per entry of BrazilianStates.codes, in that order. An empty list leaves only the
    // first item.
    BrazilianStates.codes.forEach { state ->
        DropdownMenuItem(
            text = { StateCodeText(state) },
            onClick = { onStateSelected(scope, menuOpen, model, entity, state) },
        )
    }
}

@Composable
private fun StateCodeText(state: String) {
    Text(text = state, color = AppColors.textPrimary)
}

private fun onVariantMenuAction1(
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    // The menu is set to closed before the coroutine is launched, so this runs on the click
    // itself, ahead of any of the variant work.
    VariantEditorRowLambda110(menuOpen, false)
    scope.launch { variantMenuAction1(model, entity) }
}

private fun onStateSelected(
    scope: CoroutineScope,
    menuOpen: MutableState<Boolean>,
    model: AppViewModel,
    entity: ChannelVariantEntity,
    state: String,
) {
    VariantEditorRowLambda110(menuOpen, false)
    // The state code string is passed to the action exactly as it appears in the list.
    scope.launch { variantStateAction(model, entity, state) }
}

private fun onVariantAction4(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { variantAction4(model, entity) }
}

private fun onVariantAction5(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { variantAction5(model, entity) }
}

private fun onVariantAction6(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { variantAction6(model, entity) }
}

private fun onVariantAction7(
    scope: CoroutineScope,
    model: AppViewModel,
    entity: ChannelVariantEntity,
) {
    scope.launch { variantAction7(model, entity) }
}

private fun navigateToTest(nav: NavHostController, entity: ChannelVariantEntity) {
    // Only the variant's id goes into the route. The destination gets nothing else from this
    // entity.
    nav.navigate(Routes.variantTest(entity.id))
}

private fun navigateToMove(nav: NavHostController, entity: ChannelVariantEntity) {
    nav.navigate(Routes.variantMove(entity.id))
}
