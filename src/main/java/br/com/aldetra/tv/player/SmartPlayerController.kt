/*
 * Plays live channels, movies and episodes on one shared ExoPlayer and publishes a
 * SmartPlayerState for screens to observe. Each play and stop call runs under the same mutex on a
 * main-thread scope, and so do player errors, the start timeout and the upgrade check, so they run
 * one after another and see consistent candidates, preferred and failover values. For a live
 * channel, orderedVariants ranks the enabled variants, startLive stores them as candidates, and
 * playVariant loads the first one. A player error, or a stream still loading after 20 s, goes to
 * onFailure, which lowers that variant's health and moves on to the next candidate when failover
 * is on; watchForUpgrade later brings back the preferred variant. refresh runs on player callbacks
 * and derives the status and technical text; movies and episodes start at their resume point and
 * save their progress every 10 s.
 */
package br.com.aldetra.tv.player

import android.app.Application
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import br.com.aldetra.tv.core.CodecPreference
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.core.QualityPreference
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.repository.LibraryRepository
import br.com.aldetra.tv.repository.SettingsRepository
import br.com.aldetra.tv.repository.TechnicalSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Loading is set by the controller whenever something starts and by refresh while the player
 * buffers; Failed carries the message text the controller builds.
 */
sealed class PlayerStatus {
    object Idle : PlayerStatus()
    object Loading : PlayerStatus()
    object Playing : PlayerStatus()
    object Paused : PlayerStatus()
    object Ended : PlayerStatus()
    data class Failed(val message: String) : PlayerStatus()
}

/**
 * Filled by refresh from the selected text track: format holds the track's sample MIME type and
 * encoding holds its codecs string.
 */
data class SubtitleInfo(val language: String?, val format: String?, val encoding: String?)

/**
 * Each play call replaces the whole state with a new instance, so nothing from the previous item
 * carries over; playVariant and refresh only copy it.
 */
data class SmartPlayerState(
    /** The movie or episode id; null for live channels. */
    val itemId: String? = null,
    val playbackType: PlaybackType = PlaybackType.LIVE,
    val logicalChannelId: String? = null,
    val currentVariant: ChannelVariantEntity? = null,
    val status: PlayerStatus = PlayerStatus.Idle,
    val title: String? = null,
    val techSummary: String = "",
    val selectedAudioSummary: String = "",
    val activeSubtitle: SubtitleInfo? = null,
)

/**
 * The one player of the app, reused by every screen: live channels with the variant the settings
 * prefer, failover to the next variant and return to the preferred one, movies and episodes with
 * their resume points. Everything runs on the main thread, one operation at a time.
 */
class SmartPlayerController(
    app: Application,
    internal val library: LibraryRepository,
    private val settings: SettingsRepository,
    private val database: AppDatabase,
) {
    /**
     * attach hands this same instance to any PlayerView.
     */
    val player: ExoPlayer = ExoPlayer.Builder(app).build()
    internal val _state = MutableStateFlow(SmartPlayerState())
    val state: StateFlow<SmartPlayerState> = _state.asStateFlow()
    /**
     * Start-timeout watcher for the variant being loaded; it is replaced on each playVariant and
     * cancelled when onFailure gives up.
     */
    internal var monitorJob: Job? = null
    /**
     * Loop that saves movie or episode progress, started by playItem.
     */
    internal var progressJob: Job? = null
    internal var upgradeJob: Job? = null
    /**
     * Holds the channel id only when the last live call passed parentalAuthorized = true;
     * otherwise it is null.
     */
    internal var parentalAuthorizedLiveId: String? = null

    /**
     * Main.immediate keeps listener callbacks, coroutines and player calls on the main thread;
     * SupervisorJob keeps one failing child, such as a failed progress write, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The mutex is not reentrant, so code that already holds it calls onFailure and playVariant
     * directly; only coroutines launched later, such as the timeout and upgrade loops, take it
     * again.
     */
    private val operations = Mutex()
    /** The variants still to try for the live channel, best first; failover takes the next. */
    private var candidates: List<ChannelVariantEntity> = emptyList()
    /**
     * The first variant of the ordered list, which watchForUpgrade returns to.
     */
    private var preferred: ChannelVariantEntity? = null
    /**
     * Set from the settings by startLive; the editor test turns it off, so one failure ends
     * playback.
     */
    private var failover = false

    /**
     * Most callbacks go straight to refresh; errors are launched and wait for the lock, so an
     * error raised during a running operation is handled after that operation.
     */
    init {
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) = refresh()
            override fun onIsPlayingChanged(isPlaying: Boolean) = refresh()
            override fun onTracksChanged(tracks: Tracks) = refresh()
            override fun onVideoSizeChanged(videoSize: VideoSize) = refresh()
            override fun onPlayerError(error: PlaybackException) {
                scope.launch { operations.withLock { onFailure(error.errorCodeName) } }
            }
        })
    }

    /** Plays the channel's best variant for the settings and the channel's overrides; a quality chosen by hand comes first. */
    fun playLive(logicalChannelId: String, quality: QualityPreference? = null, parentalAuthorized: Boolean) = operation {
        stopPlaybackBlock(this, saveProgress = true)
        // takeIf stores the id only when authorised; otherwise it clears the authorisation kept
        // from an earlier channel.
        parentalAuthorizedLiveId = logicalChannelId.takeIf { parentalAuthorized }
        // first() reads the current settings once, so changes made during playback apply only to
        // the next call.
        val technical = settings.technical.first()
        val ordered = orderedVariants(logicalChannelId, technical, quality)
        startLive(logicalChannelId, ordered, technical, failoverAllowed = technical.autoFailover)
    }

    /** Plays the variant chosen by hand; when it fails, the others follow only as the settings allow. */
    fun playLiveVariant(variantId: Long, logicalChannelId: String, parentalAuthorized: Boolean) = operation {
        stopPlaybackBlock(this, saveProgress = true)
        parentalAuthorizedLiveId = logicalChannelId.takeIf { parentalAuthorized }
        val technical = settings.technical.first()
        val chosen = database.liveDao().variantById(variantId)
        // Unless downgrading is allowed, the other variants must have the same resolution as the
        // chosen one or better, since a lower rank means a higher resolution: with FHD chosen
        // (rank 2), HD (3) is dropped and UHD (1) is kept. If the id no longer exists, chosen is
        // null and no variant is filtered out.
        val others = orderedVariants(logicalChannelId, technical, null).filter { it.id != variantId }
            .filter { technical.manualQualityCanDowngrade || chosen == null || rank(it.resolutionClass) <= rank(chosen.resolutionClass) }
        // listOfNotNull drops a missing chosen variant, so the others are tried alone.
        startLive(logicalChannelId, listOfNotNull(chosen) + others, technical, failoverAllowed = technical.autoFailover)
    }

    /** Plays this one variant, with no failover and no history, for the channel editor's test. */
    suspend fun playVariantForTest(variantId: Long) = operations.withLock {
        stopPlaybackBlock(this, saveProgress = true)
        val variant = database.liveDao().variantById(variantId)
        if (variant == null) {
            _state.value = SmartPlayerState(status = PlayerStatus.Failed("Variante não encontrada"))
        } else {
            // With a single candidate and failover off, onFailure ends with Failed instead of
            // moving on.
            candidates = listOf(variant)
            preferred = variant
            failover = false
            _state.value = SmartPlayerState(logicalChannelId = variant.logicalChannelId, title = variant.sourceName)
            playVariant(variant)
        }
    }

    /** Plays a movie from where it stopped, or from the start. */
    fun playMovie(itemId: String, restart: Boolean) = operation {
        stopPlaybackBlock(this, saveProgress = true)
        val movie = library.movie(itemId)
        if (movie == null) {
            _state.value = SmartPlayerState(status = PlayerStatus.Failed("Filme não encontrado"))
        } else {
            playItem(itemId, PlaybackType.VOD, movie.name, library.movieUrl(movie), restart)
        }
    }

    /** Plays an episode from where it stopped, or from the start. */
    fun playEpisode(episodeId: String, restart: Boolean = false) = operation {
        stopPlaybackBlock(this, saveProgress = true)
        val episode = library.episode(episodeId)
        if (episode == null) {
            _state.value = SmartPlayerState(status = PlayerStatus.Failed("Episódio não encontrado"))
        } else {
            // For season 2, episode 5 this gives "T2E5 · " followed by the episode title.
            val title = "T${episode.seasonNumber}E${episode.episodeNumber} · ${episode.title}"
            playItem(episodeId, PlaybackType.EPISODE, title, library.episodeUrl(episode), restart)
        }
    }

    fun attach(view: PlayerView) {
        view.player = player
    }

    /** Stops playback, saving a movie's or episode's progress; the controller stays usable. */
    fun stopPlayback() = operation { stopPlaybackBlock(this, saveProgress = true) }

    /** A screen that used the player leaves it. */
    fun release() = stopPlayback()

    /** The app went to the background. */
    fun stopForBackground() = stopPlayback()

    /**
     * Returns at once; the mutex grants the lock in arrival order, so blocks run in the order of
     * their calls.
     */
    private fun operation(block: suspend () -> Unit) {
        scope.launch { operations.withLock { block() } }
    }

    private suspend fun playItem(itemId: String, type: PlaybackType, title: String, url: String, restart: Boolean) {
        val profileId = library.activeProfileId()
        // A restart, or a resume position of 0, starts from the beginning.
        val start = if (restart) 0L else library.resumePosition(profileId, type, itemId)
        // currentVariant stays null in the new state, so a player error goes to onFailure's first
        // branch and only sets Failed.
        candidates = emptyList()
        _state.value = SmartPlayerState(itemId = itemId, playbackType = type, title = title, status = PlayerStatus.Loading)
        player.setMediaItem(MediaItem.fromUri(url), start)
        player.prepare()
        player.playWhenReady = true
        // Saves the start position with duration 0 right away, so the item is recorded before the
        // first 10 s tick.
        library.saveProgress(profileId, type, itemId, start, 0)
        // Runs until it is cancelled; the duration check skips saves while the duration is still
        // unknown, which the player reports as a negative value.
        progressJob = scope.launch {
            while (true) {
                delay(PROGRESS_EVERY_MS)
                if (player.duration > 0) library.saveProgress(profileId, type, itemId, player.currentPosition, player.duration)
            }
        }
    }

    /**
     * candidates, preferred and failover are set before the empty check, so an empty list also
     * clears what the previous channel left behind.
     */
    private suspend fun startLive(logicalChannelId: String, ordered: List<ChannelVariantEntity>, technical: TechnicalSettings, failoverAllowed: Boolean) {
        val channel = library.channel(logicalChannelId)
        candidates = ordered
        preferred = ordered.firstOrNull()
        failover = failoverAllowed
        _state.value = SmartPlayerState(logicalChannelId = logicalChannelId, title = channel?.displayName)
        if (ordered.isEmpty()) {
            _state.value = _state.value.copy(status = PlayerStatus.Failed("Nenhuma variante disponível para este canal"))
            return
        }
        // Records the channel for the active profile with position and duration 0.
        library.saveProgress(library.activeProfileId(), PlaybackType.LIVE, logicalChannelId, 0, 0)
        playVariant(ordered.first())
        if (technical.autoUpgrade) watchForUpgrade()
    }

    private suspend fun playVariant(variant: ChannelVariantEntity) {
        // copy keeps the title and channel id and changes only the variant and the status.
        _state.value = _state.value.copy(currentVariant = variant, status = PlayerStatus.Loading)
        player.setMediaItem(MediaItem.fromUri(library.variantUrl(variant)))
        player.prepare()
        player.playWhenReady = true
        monitorJob?.cancel()
        // Only the newest variant's timeout matters: the old job is cancelled, and the id check
        // below also ignores a variant that has since been replaced.
        monitorJob = scope.launch {
            // A stream that never starts counts as failed.
            delay(START_TIMEOUT_MS)
            // refresh moves the status to Playing or Paused once the stream is ready, so after 20
            // s a status still at Loading means the variant never started.
            if (_state.value.currentVariant?.id == variant.id && _state.value.status == PlayerStatus.Loading) {
                operations.withLock { onFailure("tempo esgotado") }
            }
        }
    }

    /** The stream failed: mark the variant's health down and go on to the next one, or fail. */
    private suspend fun onFailure(reason: String) {
        val failed = _state.value.currentVariant
        if (failed == null) {
            _state.value = _state.value.copy(status = PlayerStatus.Failed("Falha na reprodução: $reason"))
            return
        }
        // The health drops by 30 and never below 0: 50 becomes 20, and 20 becomes 0. The write
        // uses the variant as it was stored in the state.
        library.updateVariant(failed.copy(healthScore = (failed.healthScore - HEALTH_STEP).coerceAtLeast(0)))
        // Keeps only the candidates after the failed one: with [A, B, C] and B failing, C is left.
        // If the failed variant is not in the list, nothing is left.
        val rest = candidates.dropWhile { it.id != failed.id }.drop(1)
        candidates = rest
        if (failover && rest.isNotEmpty()) {
            playVariant(rest.first())
        } else {
            monitorJob?.cancel()
            player.stop()
            _state.value = _state.value.copy(status = PlayerStatus.Failed("Falha na transmissão de ${failed.sourceName}: $reason"))
        }
    }

    /** After a failover, returns to the preferred variant once playback stayed stable for a while. */
    private fun watchForUpgrade() {
        // Every 120 s, if something other than the preferred variant is playing, the preferred one
        // is put back first: with [A, B, C], A fails and B plays with [B, C] left; the check makes
        // it [A, B, C] and plays A, so if A fails again, B and C follow.
        upgradeJob?.cancel()
        upgradeJob = scope.launch {
            while (true) {
                delay(UPGRADE_AFTER_MS)
                operations.withLock {
                    val best = preferred
                    val current = _state.value.currentVariant
                    // The check looks only at the status at that moment, not at how long it has
                    // been Playing.
                    if (best != null && current != null && current.id != best.id && _state.value.status == PlayerStatus.Playing) {
                        candidates = listOf(best) + candidates.filter { it.id != best.id }
                        playVariant(best)
                    }
                }
            }
        }
    }

    /** The channel's enabled variants, best first: primary, region, quality, codec, then backup and priority. */
    private suspend fun orderedVariants(logicalChannelId: String, technical: TechnicalSettings, manual: QualityPreference?): List<ChannelVariantEntity> {
        // The region comes from the profile's customisation or else from the channel's server. The
        // quality comes from the manual choice, then the customisation, then the settings, and the
        // codec from the customisation or the settings; stored names that no enum value matches
        // are ignored through runCatching.
        val channel = library.channel(logicalChannelId) ?: return emptyList()
        val custom = database.liveDao().customization(library.activeProfileId(), logicalChannelId)
        val region = custom?.preferredRegion ?: database.serverDao().byId(channel.serverId)?.preferredRegion
        val quality = manual ?: custom?.preferredQuality?.let { runCatching { QualityPreference.valueOf(it) }.getOrNull() } ?: technical.quality
        val codec = custom?.preferredCodec?.let { runCatching { CodecPreference.valueOf(it) }.getOrNull() } ?: technical.codec
        // With AUTO, wanted is 0, so the quality sort key equals the rank and the highest
        // resolution comes first.
        val wanted = if (quality == QualityPreference.AUTO) 0 else rank(quality.name)
        // The region filter drops variants of another region only when a region is set and
        // regional fallback is off; variants with no region always pass. The quality filter
        // applies only to a manual, non-AUTO choice without downgrade and keeps rank ≤ wanted. The
        // quality sort key puts resolutions above the wanted one after all others: with wanted = 3
        // (HD), HD gets 0, SD 1, UHD 101 and FHD 102. Health counts higher-first; priority and id
        // then settle any tie.
        return library.variantsOf(logicalChannelId)
            .filter { it.isEnabled }
            .filter { region == null || technical.allowRegionalFallback || it.region == null || it.region == region }
            .filter { manual == null || manual == QualityPreference.AUTO || technical.manualQualityCanDowngrade || rank(it.resolutionClass) <= wanted }
            .sortedWith(compareBy<ChannelVariantEntity>(
                { if (it.isPrimary) 0 else if (it.isBackup) 2 else 1 },
                { if (it.region == region && region != null) 0 else if (it.region == null) 1 else 2 },
                { rank(it.resolutionClass).let { r -> if (r < wanted) 100 + r else r - wanted } },
                { if (codec == CodecPreference.AUTO || it.codec == codec.name) 0 else 1 },
                { -it.healthScore },
                { it.priority },
                { it.id },
            ))
    }

    /** Refreshes the status and the technical lines from the player; records what a live variant really carries. */
    private fun refresh() {
        val current = _state.value
        val status = when {
            // On an error the state is left alone, so onFailure alone sets the outcome.
            player.playerError != null -> return
            player.playbackState == Player.STATE_ENDED -> PlayerStatus.Ended
            player.playbackState == Player.STATE_READY && player.playWhenReady -> PlayerStatus.Playing
            player.playbackState == Player.STATE_READY -> PlayerStatus.Paused
            // Other player states, such as idle, keep the current status, so a Failed status is
            // kept after the player is stopped.
            player.playbackState == Player.STATE_BUFFERING -> PlayerStatus.Loading
            else -> current.status
        }
        val video = player.videoFormat
        val audio = player.audioFormat
        // A video format's bitrate is used even when it is unset; takeIf then drops it, and the
        // audio bitrate is used only when there is no video format. 4_500_000 shows as "4.5 Mbps".
        val tech = listOfNotNull(
            video?.let { "${it.width}x${it.height}" },
            video?.codecs ?: video?.sampleMimeType,
            video?.frameRate?.takeIf { it > 0 }?.let { "%.0f fps".format(it) },
            (video?.bitrate ?: audio?.bitrate)?.takeIf { it > 0 }?.let { "%.1f Mbps".format(it / 1_000_000f) },
            audio?.let { "áudio ${it.sampleMimeType?.substringAfter('/') ?: "?"} ${it.sampleRate} Hz" },
        ).joinToString(" · ")
        // Gives, for example, the language, "2 canais" and the codec, each part skipped when it is
        // null.
        val audioSummary = audio?.let { listOfNotNull(it.language, "${it.channelCount} canais", it.codecs ?: it.sampleMimeType).joinToString(" · ") }.orEmpty()
        // Takes the first selected text group and the first selected track in it.
        val subtitle = player.currentTracks.groups.firstOrNull { it.type == C.TRACK_TYPE_TEXT && it.isSelected }?.let { group ->
            val format = (0 until group.length).firstOrNull { group.isTrackSelected(it) }?.let(group::getTrackFormat)
            format?.let { SubtitleInfo(it.language, it.sampleMimeType, it.codecs) }
        }
        _state.value = current.copy(status = status, techSummary = tech, selectedAudioSummary = audioSummary, activeSubtitle = subtitle)
        val variant = current.currentVariant
        // Only on a change into Playing, which includes resuming from Paused, the health rises by
        // 10 (30 / 3 in integer maths) up to 100, so 20 becomes 30, and the measured size, codec,
        // frame rate and bitrate are saved.
        if (status == PlayerStatus.Playing && current.status != PlayerStatus.Playing && variant != null) {
            scope.launch {
                library.updateVariant(
                    variant.copy(
                        healthScore = (variant.healthScore + HEALTH_STEP / 3).coerceAtMost(100),
                        observedWidth = video?.width, observedHeight = video?.height, observedCodec = video?.codecs ?: audio?.sampleMimeType,
                        observedFps = video?.frameRate?.takeIf { it > 0 }, observedBitrate = (video?.bitrate ?: audio?.bitrate)?.takeIf { it > 0 }?.toLong(),
                    ),
                )
            }
        }
    }

    private companion object {
        /**
         * 20 s start timeout, 120 s between upgrade checks and 10 s between progress saves; a
         * failure costs 30 health points and a start earns back 10.
         */
        const val START_TIMEOUT_MS = 20_000L
        const val UPGRADE_AFTER_MS = 120_000L
        const val PROGRESS_EVERY_MS = 10_000L
        const val HEALTH_STEP = 30
        /**
         * Best class first; rank gives 1 for UHD4K through 4 for SD, and 5 for any other class,
         * which sorts it after SD.
         */
        val RANKS = listOf("UHD4K", "FHD", "HD", "SD")

        /** 1 for 4K down to 4 for SD. */
        fun rank(resolutionClass: String) = RANKS.indexOf(resolutionClass).let { if (it < 0) RANKS.size else it + 1 }
    }
}
