package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.player.PlayerStatus
import br.com.aldetra.tv.player.SmartPlayerController
import br.com.aldetra.tv.player.SmartPlayerState
import br.com.aldetra.tv.ui.theme.AppColors

// State readers and setters used by the editor screens.
private fun readUserProfile(state: State<UserProfileEntity?>) = state.value
/**
 * Reading value inside composition subscribes the caller to later changes.
 */
private fun readCustomCategories(state: State<List<CustomCategoryEntity>>) = state.value
private fun readCanonicalChannel(state: State<CanonicalChannelEntity?>) = state.value
private fun readChannelVariants(state: State<List<ChannelVariantEntity>>) = state.value
private fun readChannelCustomization(state: State<ChannelCustomizationEntity?>) = state.value
private fun readStringList(state: State<List<String>>) = state.value
/**
 * These five setters behave the same; each writes the field's value directly.
 */
private fun setEditorText1(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText2(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText3(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText4(state: MutableState<String>, value: String) { state.value = value }
private fun setEditorText5(state: MutableState<String>, value: String) { state.value = value }
private fun readMergeCandidates(state: State<List<CanonicalChannelEntity>>) = state.value
private fun setMergeQuery(state: MutableState<String>, value: String) { state.value = value }
private fun readMoveCandidates(state: State<List<CanonicalChannelEntity>>) = state.value
private fun readMoveVariant(state: State<ChannelVariantEntity?>) = state.value
private fun readPlayerState(state: State<SmartPlayerState>) = state.value

// Releases the test player when the variant test screen leaves composition.
private fun disposeVariantTestPlayer(controller: SmartPlayerController, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose { controller.release() }

/**
 * Reading the player state here subscribes this content to it, so status and variant changes
 * recompose it.
 */
@Composable
private fun VariantTestContent(playerState: State<SmartPlayerState>) {
    Column(Modifier.padding(18.dp)) {
        Text("Teste de stream", style = MaterialTheme.typography.headlineSmall)
        // The details appear only once the player has a current variant, while the error line
        // below shows whenever the status is Failed.
        val variant = readPlayerState(playerState).currentVariant
        if (variant != null) {
            // This reports true only while the status is Playing, so any other status, loading
            // included, shows false.
            Text("Conectou: ${readPlayerState(playerState).status is PlayerStatus.Playing} · ${variant.sourceName}")
            // Each observed field shows "?" while it is null, but the codec falls back to the
            // variant's declared codec instead.
            Text("Resolução: ${variant.observedWidth ?: "?"}×${variant.observedHeight ?: "?"} · Codec: ${variant.observedCodec ?: variant.codec} · FPS: ${variant.observedFps ?: "?"} · Health: ${variant.healthScore}")
        }
        (readPlayerState(playerState).status as? PlayerStatus.Failed)?.let { Text("Erro: ${it.message}", color = AppColors.error) }
    }
}
