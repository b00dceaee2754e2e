package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.licensing.LicenseSnapshot
import br.com.aldetra.tv.repository.TechnicalSettings
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.FocusButton
import br.com.aldetra.tv.ui.components.TvSettingToggle
import br.com.aldetra.tv.ui.components.TvTextField
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the category editor panel: name field, hide toggle, and save/cancel buttons.
@Composable
private fun ColumnScope.CategoryEditorPanel(
    nameState: MutableState<String>,
    hiddenState: MutableState<Boolean>,
    scope: CoroutineScope,
    key: String,
    custom: CustomCategoryEntity?,
    viewModel: AppViewModel,
    serverState: State<ServerProfileEntity?>,
    raw: RawLiveCategoryEntity?,
    customization: CategoryCustomizationEntity?,
    navController: NavHostController
) {
    val displayName = readCategoryEditorName(nameState)

    TvTextField(
        value = displayName,
        onValueChange = {
            setCategoryEditorName(nameState, it)
        },
        label = "Nome exibido",
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(Modifier.height(12.dp))
    // The description text and the checked state both come from the same hidden flag, so they
    // always agree.
    TvSettingToggle(
        title = "Ocultar categoria",
        description = if (readCategoryEditorHidden(hiddenState)) {
            "A categoria está oculta das listas. Desative para torná-la visível novamente."
        } else {
            "A categoria está visível nas listas."
        },
        checked = readCategoryEditorHidden(hiddenState),
        onCheckedChange = {
            setCategoryEditorHidden(hiddenState, it)
        }
    )
    Spacer(Modifier.height(16.dp))
    val save = {
        if (readCategoryEditorName(nameState).isNotBlank()) {
            // The blank check is repeated at click time, so a whitespace-only name never launches
            // a write even if the button was still enabled.
            scope.launch {
                // Name and hidden flag are read again inside the coroutine rather than captured
                // earlier. The name is trimmed, so "  Esportes " is stored as "Esportes".
                val name = readCategoryEditorName(nameState).trim()
                val hidden = readCategoryEditorHidden(hiddenState)
                // Branch order matters. A raw provider category is saved as a customization
                // overlay keyed by the server profile id and the category key. An existing custom
                // category is updated in place. With neither present, a new custom category is
                // created.
                if (raw != null) {
                    // With no server profile loaded, the coroutine returns before writing anything
                    // and before popping the back stack, so the editor stays open and the edits
                    // are not saved.
                    val server = readCategoryEditorServer(serverState) ?: return@launch
                    // Copying the existing customization keeps its other fields and changes only
                    // the name and the hidden flag. A first customization takes its position from
                    // the raw category, so the list order stays the same.
                    viewModel.db.customizations().upsert(
                        customization?.copy(displayName = name, hidden = hidden)
                            ?: CategoryCustomizationEntity(
                                profileId = server.id,
                                normalizedName = key,
                                displayName = name,
                                hidden = hidden,
                                position = raw.position
                            )
                    )
                } else if (custom != null) {
                    // The copy keeps the existing profileId and only replaces displayName and
                    // hidden.
                    viewModel.db.customCategories().upsert(
                        custom.copy(
                            displayName = name,
                            hidden = hidden
                        )
                    )
                } else {
                    // Creating a new custom category also needs the server profile id, so it stops
                    // the same way when none is loaded.
                    val server = readCategoryEditorServer(serverState) ?: return@launch
                    viewModel.db.customCategories().upsert(
                        CustomCategoryEntity(
                            profileId = server.id,
                            displayName = name,
                            hidden = hidden
                        )
                    )
                }
                // Navigation back happens only after the upsert has finished. Both early returns
                // skip it.
                navController.popBackStack()
            }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Save is enabled only while the current name has a non-blank character, matching the
        // check inside save.
        FocusButton(
            text = "Salvar",
            onClick = save,
            enabled = readCategoryEditorName(nameState).isNotBlank()
        )
        // Cancel pops the back stack without writing anything to the database.
        FocusButton(
            text = "Cancelar",
            onClick = { navController.popBackStack() }
        )
    }
}

private fun setCategoryEditorName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readCategoryEditorRawCategories(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value

private fun readCategoryEditorCustomizations(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value

private fun readCategoryEditorCustomCategories(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value

private fun readCategoryEditorServer(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

private fun readTechnicalSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value

private fun readServerProfile(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

private fun readUserProfileDirect(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun readLicenseSnapshot(state: State<LicenseSnapshot?>): LicenseSnapshot? = state.value

private fun setSettingsPane(state: MutableState<SettingsPane?>, value: SettingsPane?) {
    state.value = value
}

private fun readProfiles(state: State<List<UserProfileEntity>>): List<UserProfileEntity> = state.value

private fun readProfilesActiveProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun setProfilesScreenText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readAdultProfile(state: State<UserProfileEntity?>): UserProfileEntity? = state.value

private fun readAdultServer(state: State<ServerProfileEntity?>): ServerProfileEntity? = state.value

private fun readAdultRawCategories(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value

private fun readAdultCustomCategories(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value

private fun readAdultChannels(state: State<List<CanonicalChannelEntity>>): List<CanonicalChannelEntity> = state.value

private fun readAdultVodCategories(state: State<List<VodCategoryEntity>>): List<VodCategoryEntity> = state.value

private fun readAdultSeriesCategories(state: State<List<SeriesCategoryEntity>>): List<SeriesCategoryEntity> = state.value

private fun readAdultChannelCustomizations(state: State<List<ChannelCustomizationEntity>>): List<ChannelCustomizationEntity> = state.value

private fun readAdultTechnicalSettings(state: State<TechnicalSettings>): TechnicalSettings = state.value

private fun readAdultBlockedKeys(state: State<Set<String>>): Set<String> = state.value

private fun setAdultFirstField(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdultSecondField(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAdultThirdField(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readRawLiveCategoryDirect(state: State<List<RawLiveCategoryEntity>>): List<RawLiveCategoryEntity> = state.value

private fun readCategoryCustomizationsDirect(state: State<List<CategoryCustomizationEntity>>): List<CategoryCustomizationEntity> = state.value

private fun readCustomDirect(state: State<List<CustomCategoryEntity>>): List<CustomCategoryEntity> = state.value

private fun setCategoriesQuery(state: MutableState<String>, value: String) {
    state.value = value
}
