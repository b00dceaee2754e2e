/*
 * Downloads one server's catalogue from an Xtream panel and replaces that server's stored live
 * categories, channels, variants, movies, series and guide with it. sync runs twelve named steps
 * through a local helper that reports progress, logs each result and turns a failure into a stored
 * report and a SyncException. Only the last step writes, inside one Room transaction. organize
 * reads what is already stored, so user edits and manual moves survive a pass, and the running job
 * sits in a shared field for cancel.
 */
package br.com.aldetra.tv.sync

import androidx.room.withTransaction
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.RawLiveCategoryEntity
import br.com.aldetra.tv.database.SeriesCategoryEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.SyncReportEntity
import br.com.aldetra.tv.database.VodCategoryEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.matcher.CanonicalCatalogRepository
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.xtream.XtreamClient
import br.com.aldetra.tv.xtream.XtreamLiveStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Where a sync pass is: the step running and how many of the steps are done. */
data class SyncProgress(val step: String, val done: Int, val total: Int)

/** A failed pass: the step that failed and the technical error. */
class SyncException(val step: String, val error: String, cause: Throwable?) : Exception("Falha em \"$step\": $error", cause)

/**
 * Downloads a server's catalogue and indexes it: live categories and streams grouped into channels
 * with their variants, movies, series and the XMLTV guide. Everything is downloaded first and saved
 * in one transaction, so a failing step leaves the data saved earlier as it was.
 */
class SyncCoordinator(
    private val database: AppDatabase,
    private val vault: CredentialVault,
    private val xtream: XtreamClient,
    private val normalizer: ChannelNameNormalizer,
    private val catalog: CanonicalCatalogRepository,
    private val parser: XmlTvParser,
) {
    /**
     * Volatile because sync sets and clears it on an IO thread while cancel may read it from
     * another thread.
     */
    @Volatile private var running: Job? = null

    /** Runs one pass over the server and returns the number of channels, movies and series it indexed. */
    suspend fun sync(serverId: String, onProgress: (SyncProgress) -> Unit = {}): Int = withContext(Dispatchers.IO) {
        // The job of this withContext block; cancelling it stops the pass at the next step or
        // suspension point.
        running = currentCoroutineContext()[Job]
        val startedAt = System.currentTimeMillis()
        val log = mutableListOf<String>()
        var done = 0
        // Each step checks for cancellation, reports the steps done so far (0 before the first, 11
        // before Salvando) and counts itself done only on success. Cancellation is rethrown
        // untouched, leaving no report; any other exception stores a failed report with the log so
        // far, then becomes a SyncException.
        suspend fun <T> step(name: String, count: (T) -> Int? = { null }, block: suspend () -> T): T {
            currentCoroutineContext().ensureActive()
            onProgress(SyncProgress(name, done, STEPS))
            val result = try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val error = e.message ?: e.javaClass.simpleName
                log += "$name: erro"
                database.serverDao().upsertReport(
                    SyncReportEntity(serverId, startedAt, System.currentTimeMillis(), false, log.joinToString("\n"), name, error),
                )
                throw SyncException(name, error, e)
            }
            // A count of 2500 gives "Filmes: ok (2500)"; a step without a count logs just
            // "Servidor: ok".
            log += "$name: ok" + (count(result)?.let { " ($it)" } ?: "")
            done++
            return result
        }

        try {
            val server = step("Servidor") { database.serverDao().byId(serverId) ?: error("Servidor não encontrado") }
            val base = server.baseUrl.orEmpty()
            val (user, pass) = step("Credenciais") { vault.get(serverId) ?: error("Credenciais não encontradas") }
            val account = step("Conta") { xtream.account(base, user, pass) }
            val liveCategories = step("Categorias ao vivo", { it.size }) { xtream.liveCategories(base, user, pass) }
            val streams = step("Canais ao vivo", { it.size }) { xtream.liveStreams(base, user, pass) }
            val vodCategories = step("Categorias de filmes", { it.size }) { xtream.vodCategories(base, user, pass) }
            val movies = step("Filmes", { it.size }) { xtream.movies(base, user, pass) }
            val seriesCategories = step("Categorias de séries", { it.size }) { xtream.seriesCategories(base, user, pass) }
            val series = step("Séries", { it.size }) { xtream.series(base, user, pass) }
            // use closes the guide download once the parser is done, whether parsing succeeds or
            // throws.
            val guide = step("Guia (EPG)", { it.programs.size }) { xtream.xmltv(base, user, pass).use { parser.parse(it, serverId) } }
            // Grouping runs after every download but before the write, so it still sees the
            // variants and channels of the previous pass.
            val (channels, variants) = step("Organizando canais", { it.first.size }) { organize(serverId, streams) }
            step("Salvando") {
                // If anything here throws, Room rolls the whole transaction back and the previous
                // catalogue stays. Each table is cleared before refilling, so items the panel
                // dropped disappear.
                database.withTransaction {
                    database.liveDao().deleteCategories(serverId)
                    // A category's sort order is its position in the panel's list.
                    database.liveDao().upsertCategories(liveCategories.mapIndexed { i, c -> RawLiveCategoryEntity(serverId, c.id, c.name, i) })
                    database.liveDao().deleteVariants(serverId)
                    database.liveDao().deleteChannels(serverId)
                    database.liveDao().upsertChannels(channels)
                    database.liveDao().upsertVariants(variants)
                    database.vodDao().deleteCategories(serverId)
                    database.vodDao().upsertCategories(vodCategories.mapIndexed { i, c -> VodCategoryEntity(serverId, c.id, c.name, i) })
                    database.vodDao().deleteItems(serverId)
                    database.vodDao().upsertItems(movies.map {
                        // Ids are "serverId:streamId", so stream 123 on server s1 becomes "s1:123"
                        // and equal stream ids on two servers get distinct ids.
                        VodItemEntity("$serverId:${it.streamId}", serverId, it.streamId, it.name, it.icon, it.year, it.genre, it.rating, it.categoryId, it.extension, it.plot)
                    })
                    database.seriesDao().deleteCategories(serverId)
                    database.seriesDao().upsertCategories(seriesCategories.mapIndexed { i, c -> SeriesCategoryEntity(serverId, c.id, c.name, i) })
                    database.seriesDao().deleteItems(serverId)
                    database.seriesDao().upsertItems(series.map {
                        SeriesItemEntity("$serverId:${it.seriesId}", serverId, it.seriesId, it.name, it.cover, it.releaseDate, it.genre, it.rating, it.categoryId, it.plot)
                    })
                    database.epgDao().deletePrograms(serverId)
                    database.epgDao().insertPrograms(guide.programs)
                    database.epgDao().deleteChannels(serverId)
                    database.epgDao().upsertChannels(guide.channels)
                    database.serverDao().upsert(server.copy(status = account.status))
                }
            }
            // Written after the commit and outside step, so a successful pass stores its counts
            // without advancing done.
            database.serverDao().upsertReport(
                SyncReportEntity(
                    serverId, startedAt, System.currentTimeMillis(), true, log.joinToString("\n"),
                    liveStreams = streams.size, channels = channels.size, movies = movies.size, series = series.size,
                    programs = guide.programs.size, epgChannels = guide.channels.size,
                ),
            )
            onProgress(SyncProgress("Concluído", STEPS, STEPS))
            // For example 300 channels, 2000 movies and 500 series return 2800.
            channels.size + movies.size + series.size
        } finally {
            // Cleared on success, failure and cancellation alike, so a later cancel does nothing.
            running = null
        }
    }

    /** Cancels the pass that is running, if any; nothing of it is saved. */
    fun cancel() {
        // With no pass running the field is null and the call does nothing.
        running?.cancel()
    }

    /**
     * Groups the streams into channels by their catalogue channel, or by their normalised name when
     * the catalogue doesn't know it. A variant keeps its id and the user's edits across passes, and
     * one the user moved to another channel stays there.
     */
    private suspend fun organize(serverId: String, streams: List<XtreamLiveStream>): Pair<List<CanonicalChannelEntity>, List<ChannelVariantEntity>> {
        // Stored variants are matched to the new streams by stream id, which lets a variant keep
        // its id and edits.
        val previous = database.liveDao().variantsNow(serverId).associateBy { it.streamId }
        val previousChannels = database.liveDao().channelsNow(serverId).associateBy { it.id }
        val parsed = streams.map { it to normalizer.parse(it.name) }
        val variants = parsed.map { (stream, name) ->
            val known = catalog.match(name.canonicalKey)
            val old = previous[stream.streamId]
            // The channel id is the server id plus the catalogue key, or the normalised name key
            // without a match. Class UHD4K gives quality "4K" plus the codec and 3840×2160; an
            // unlisted class gets 0×0.
            val fresh = ChannelVariantEntity(
                logicalChannelId = "$serverId:${known?.key ?: name.canonicalKey}", serverId = serverId, streamId = stream.streamId,
                sourceName = stream.name, resolutionClass = name.resolutionClass, codec = name.codec, region = name.region,
                quality = "${name.resolutionClass.replace("UHD4K", "4K")} ${name.codec}", width = WIDTHS[name.resolutionClass] ?: 0,
                height = HEIGHTS[name.resolutionClass] ?: 0, categoryId = stream.categoryId, epgChannelId = stream.epgChannelId,
                streamIcon = stream.icon, channelNumber = stream.num,
            )
            // An existing variant keeps its id and earlier fields and takes only the panel's name,
            // category, guide id, icon and number; its channel is kept only if the user placed it
            // by hand.
            old?.copy(
                logicalChannelId = if (old.manualChannel) old.logicalChannelId else fresh.logicalChannelId,
                sourceName = fresh.sourceName, categoryId = fresh.categoryId, epgChannelId = fresh.epgChannelId,
                streamIcon = fresh.streamIcon, channelNumber = fresh.channelNumber,
            ) ?: fresh
        }
        val names = parsed.associate { (stream, name) -> stream.streamId to name }
        // Streams not moved by hand decide the channel's details; when every member was moved by
        // hand, all of them do.
        val channels = variants.groupBy { it.logicalChannelId }.map { (id, members) ->
            val own = members.filter { !it.manualChannel }.ifEmpty { members }
            // The lowest channel number wins and streams without one sort last: numbers 12, none
            // and 5 pick the stream numbered 5.
            val first = own.minBy { it.channelNumber ?: Int.MAX_VALUE }
            // Every variant came from this pass's streams, so its parsed name is present.
            val name = names.getValue(first.streamId)
            val known = catalog.match(name.canonicalKey)
            // A stored channel is reused only when all its members were placed by hand; otherwise
            // it is rebuilt, with confidence 95 for a catalogue match and 60 otherwise.
            // canonicalKey drops the server prefix: "s1:key" gives "key".
            previousChannels[id]?.takeIf { members.none { !it.manualChannel } } ?: CanonicalChannelEntity(
                id = id, serverId = serverId, displayName = known?.name ?: name.baseName,
                logoUrl = own.firstNotNullOfOrNull { it.streamIcon?.takeIf(String::isNotBlank) }.orEmpty(),
                channelNumber = first.channelNumber, originalCategoryId = first.categoryId,
                mappingSource = if (known != null) "CATALOG" else "NAME", canonicalKey = id.substringAfter(':'),
                countryPrefix = name.countryPrefix, confidence = if (known != null) 95 else 60,
                epgChannelId = own.firstNotNullOfOrNull { it.epgChannelId?.takeIf(String::isNotBlank) },
            )
        }
        return channels to variants
    }

    private companion object {
        /**
         * Matches the twelve step calls in sync.
         */
        const val STEPS = 12
        val WIDTHS = mapOf("UHD4K" to 3840, "FHD" to 1920, "HD" to 1280, "SD" to 720)
        val HEIGHTS = mapOf("UHD4K" to 2160, "FHD" to 1080, "HD" to 720, "SD" to 480)
    }
}
