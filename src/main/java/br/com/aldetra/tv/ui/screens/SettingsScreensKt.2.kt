package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import br.com.aldetra.tv.core.PinManager
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.ui.AppViewModel

internal fun adultContentScreenLambda203(
    state: MutableState<Boolean>,
): Boolean = state.value

private fun adultContentScreenLambda204(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun adultContentScreenLambda206(
    state: MutableState<String>,
): String = state.value

private fun adultContentScreenLambda209(
    state: MutableState<String>,
): String = state.value

private fun adultContentScreenLambda212(
    state: MutableState<String>,
): String = state.value

// Saves the PIN only when it has 4 to 8 digits and matches the confirmation.
private fun saveNewPin(
    context: Context,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    viewModel: AppViewModel,
    pinSavedAt: MutableState<Boolean>,
) {
    // An empty or non-digit entry is rejected before PinManager is touched. For example,
    // "1234"/"1234" passes, while "12a4" and "123" fail.
    if (newPin.value.length !in 4..8 || !newPin.value.all { it.isDigit() } || newPin.value != confirmPin.value) {
        Toast.makeText(context, "Os PINs devem ser iguais e ter de 4 a 8 dígitos", Toast.LENGTH_LONG).show()
        return
    }
    // setPin may throw. On failure the typed PINs are kept so the user can retry, and a null error
    // message falls back to generic text.
    runCatching {
        pinManager.setPin(newPin.value)
    }.onSuccess {
        // These steps run only after setPin succeeds. Clearing parental session unlocks means
        // content unlocked earlier needs the new PIN.
        newPin.value = ""
        confirmPin.value = ""
        adultContentScreenLambda204(pinSavedAt, true)
        viewModel.clearParentalSessionUnlocks()
        Toast.makeText(context, "PIN parental salvo", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            "Não foi possível salvar o PIN neste dispositivo: ${error.message ?: "erro de segurança"}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

internal fun adultContentScreenLambda221(
    navController: NavHostController,
) {
    // This returns to the previous destination on the back stack.
    navController.popBackStack()
}

// Content of the adult content settings list.
internal fun LazyListScope.adultContentScreenLambda265(
    vodCategories: List<VodCategoryEntity>,
    seriesCategories: List<SeriesCategoryEntity>,
    adultChannels: List<CanonicalChannelEntity>,
    state: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
    availableServersCount: State<Int>,
    isSyncing: Boolean,
    customCategoriesState: State<List<CustomCategoryEntity>>,
    text: String,
    rowState: State<*>,
    liveCategoriesState: State<List<RawLiveCategoryEntity>>,
    sourceRowState: State<*>,
    channelsHeaderState: MutableState<Boolean>,
    channelInfo: Map<String, String>,
) {
    // Item order here is the on-screen order: PIN panel, server panel, then live, VOD, series and
    // channel sections.
    item {
        adultContentScreenLambda239(state, newPin, confirmPin, pinManager, context, viewModel)
    }
    item {
        adultContentScreenLambda243(viewModel, availableServersCount, isSyncing)
    }
    item {
        AdultContentLiveCategoriesHeader()
    }
    // The missing-PIN notice appears only while state holds false. It sits between the live header
    // and the live rows.
    if (!adultContentScreenLambda203(state)) {
        item {
            AdultContentPinMissingNotice()
        }
    }
    // Compose requires each key to be unique across the whole lazy list, not just within this
    // items block. Stable keys keep row state attached when a category list changes.
    items(adultContentScreenLambda186(customCategoriesState), key = ::adultContentScreenLambda244) { category ->
        AdultCustomCategoryRow(category, viewModel, isSyncing, text, rowState, state)
    }
    items(adultContentScreenLambda185(liveCategoriesState), key = ::adultContentScreenLambda247) { category ->
        AdultLiveCategoryRow(category, viewModel, isSyncing, text, sourceRowState, rowState, state)
    }
    item {
        AdultContentVodHeader()
    }
    items(vodCategories, key = ::adultContentScreenLambda251) { category ->
        AdultVodCategoryRow(category, viewModel, isSyncing, text, sourceRowState, rowState, state)
    }
    item {
        AdultContentSeriesHeader()
    }
    items(seriesCategories, key = ::adultContentScreenLambda255) { category ->
        AdultSeriesCategoryRow(category, viewModel, isSyncing, text, sourceRowState, rowState, state)
    }
    item {
        adultContentScreenLambda261(adultChannels, channelsHeaderState)
    }
    items(adultChannels, key = ::adultContentScreenLambda262) { channel ->
        AdultChannelRow(channel, channelInfo, viewModel, isSyncing, text, rowState, state)
    }
}

@Composable
internal fun LazyItemScope.adultContentScreenLambda239(
    state: MutableState<Boolean>,
    newPin: MutableState<String>,
    confirmPin: MutableState<String>,
    pinManager: PinManager,
    context: Context,
    viewModel: AppViewModel,
) {
    SettingsPanel("PIN parental") {
        adultContentScreenLambda238(state, newPin, confirmPin, pinManager, context, viewModel)
    }
}
