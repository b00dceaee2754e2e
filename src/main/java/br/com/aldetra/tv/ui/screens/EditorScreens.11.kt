package br.com.aldetra.tv.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.media3.ui.PlayerView
import androidx.navigation.NavHostController
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.ui.AppViewModel
import br.com.aldetra.tv.ui.components.KeepScreenOnDuringPlayback
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

@Composable
fun VariantMoveScreen(model: AppViewModel, controller: NavHostController, variant: ChannelVariantEntity) {
    // Starts as an empty list, so no cards show until the repository first emits.
    val candidates by model.container.repository.observeAllLogicalChannels()
        .collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Every channel card except the one that already holds the variant
        items(candidates.filter { it.id != variant.logicalChannelId }, key = { it.id }) { target ->
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The back navigation runs in the same coroutine, only after the move call
                        // returns; if the move throws, the screen stays open. This scope is
                        // cancelled when the screen leaves composition, so leaving early via back
                        // also cancels a pending move.
                        scope.launch {
                            model.moveVariantToChannel(variant.id, target.id)
                            controller.popBackStack()
                        }
                    }
            ) {
                Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(modifier = Modifier.size(width = 72.dp, height = 40.dp).background(Color.DarkGray), contentAlignment = Alignment.Center) {
                        if (target.logoUrl.isNullOrBlank()) {
                            // Fallback label from the first two letters; a one-letter name shows
                            // one letter, and an empty name shows nothing.
                            Text(text = target.name.take(2).uppercase())
                        } else {
                            AsyncImage(
                                model = target.logoUrl,
                                contentDescription = null,
                                modifier = Modifier.size(width = 72.dp, height = 40.dp).padding(4.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = target.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(text = target.groupTitle.orEmpty(), color = Color.Gray, maxLines = 1)
                    }
                }
            }
        }
    }

    BackHandler {
        controller.popBackStack()
    }
}

@Composable
@OptIn(androidx.media3.common.util.UnstableApi::class)
fun VariantTestScreen(vm: AppViewModel, nav: NavHostController, variantId: Long) {
    // Keep Screen ON: Prevents timeout during test playback
    KeepScreenOnDuringPlayback()
    val player = vm.container.player

    val state = player.state.collectAsStateWithLifecycle()

    // Keyed on variantId: if the id changes, test playback of the new variant starts.
    LaunchedEffect(variantId) {
        player.playVariantForTest(variantId)
    }

    // Keyed on Unit, so this runs once, when the screen leaves composition by any route, not only
    // through the back handler.
    DisposableEffect(Unit) {
        onDispose {
            player.stopPlayback()
        }
    }

    // Playback is stopped here and again by the dispose effect when the screen leaves, so
    // stopPlayback must tolerate being called twice.
    BackHandler {
        player.stopPlayback()
        nav.popBackStack()
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    // Bound only in the factory, with no update block; if the container's player
                    // instance is replaced later, this view keeps the old one.
                    this.player = player.player
                    useController = false
                    keepScreenOn = true
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        Surface(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            color = Color.Black.copy(alpha = 0.75f)
        ) {
            Column(modifier = Modifier.padding(14.dp)) {
                val playerState = state.value
                Text(text = "Tech: ${playerState.techSummary}", color = Color.White)
                Text(text = "Audio: ${playerState.selectedAudioSummary}", color = Color.White)
                // The subtitle line appears only while a subtitle track is active.
                playerState.activeSubtitle?.let { sub ->
                    Text(text = "Sub: ${sub.language} ${sub.format} ${sub.encoding}", color = Color.White)
                }
            }
        }
    }
}
