package br.com.aldetra.tv.repository

import androidx.room.withTransaction
import br.com.aldetra.tv.core.CredentialVault
import br.com.aldetra.tv.core.PlaybackType
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CanonicalChannelEntity
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.ChannelVariantEntity
import br.com.aldetra.tv.database.ContentBlockEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.CustomCategoryMemberEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import br.com.aldetra.tv.database.EpisodeEntity
import br.com.aldetra.tv.database.FavoriteEntity
import br.com.aldetra.tv.database.SeriesItemEntity
import br.com.aldetra.tv.database.ServerProfileEntity
import br.com.aldetra.tv.database.UserProfileEntity
import br.com.aldetra.tv.database.VodItemEntity
import br.com.aldetra.tv.database.WatchHistoryEntity
import br.com.aldetra.tv.matcher.ChannelNameNormalizer
import br.com.aldetra.tv.sync.SyncCoordinator
import br.com.aldetra.tv.sync.SyncProgress
import br.com.aldetra.tv.xtream.XtreamClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Channels, movies and series found by a search. */
data class SearchResults(
    val channels: List<CanonicalChannelEntity> = emptyList(),
    val movies: List<VodItemEntity> = emptyList(),
    val series: List<SeriesItemEntity> = emptyList(),
)

/** The catalogue as the screens use it: servers, profiles, channels with their variants, the guide, movies, series and what each profile made of them. */
class LibraryRepository(
    private val database: AppDatabase,
    private val xtream: XtreamClient,
    private val vault: CredentialVault,
    private val normalizer: ChannelNameNormalizer,
    private val sync: SyncCoordinator,
    private val adultContentPolicy: AdultContentPolicy,
) {
    private val serverDao = database.serverDao()
    private val profileDao = database.profileDao()
    private val liveDao = database.liveDao()
    private val vodDao = database.vodDao()
    private val seriesDao = database.seriesDao()
    private val epgDao = database.epgDao()
    private val userDao = database.userDao()
    private val profileLock = Mutex()

    // Servers

    fun servers(): Flow<List<ServerProfileEntity>> = serverDao.all()

    /** Tests the login on the panel, then keeps the credentials in the vault and saves the server as the active one. */
    suspend fun addServer(name: String, url: String, username: String, password: String): ServerProfileEntity {
        val base = baseUrlOf(url)
        val account = withContext(Dispatchers.IO) { xtream.account(base, username.trim(), password) }
        val server = ServerProfileEntity(
            UUID.randomUUID().toString(), name.trim().ifBlank { base.substringAfter("://") }, base, account.status,
        )
        vault.save(server.id, username.trim(), password)
        database.withTransaction {
            serverDao.upsert(server)
            serverDao.activate(server.id)
        }
        return server.copy(isActive = true)
    }

    /** Tests the new address and login on the panel, then keeps them for the saved server. */
    suspend fun updateServer(serverId: String, url: String, username: String, password: String): ServerProfileEntity {
        val server = serverDao.byId(serverId) ?: error("Servidor não encontrado")
        val base = baseUrlOf(url)
        val account = withContext(Dispatchers.IO) { xtream.account(base, username.trim(), password) }
        vault.save(serverId, username.trim(), password)
        return server.copy(baseUrl = base, status = account.status).also { serverDao.upsert(it) }
    }

    /** Removes the server and what was downloaded from it; nothing changes on the panel. */
    suspend fun deleteServer(serverId: String) {
        database.withTransaction {
            val wasActive = serverDao.byId(serverId)?.isActive == true
            liveDao.deleteVariants(serverId)
            liveDao.deleteChannels(serverId)
            liveDao.deleteCategories(serverId)
            vodDao.deleteItems(serverId)
            vodDao.deleteCategories(serverId)
            seriesDao.deleteItems(serverId)
            seriesDao.deleteCategories(serverId)
            epgDao.deletePrograms(serverId)
            epgDao.deleteChannels(serverId)
            userDao.deleteCategoryCustomizations(serverId)
            serverDao.delete(serverId)
            if (wasActive) serverDao.allNow().firstOrNull()?.let { serverDao.activate(it.id) }
        }
        vault.remove(serverId)
    }

    /** "servidor.com:8080/" → "http://servidor.com:8080". */
    private fun baseUrlOf(url: String) = url.trim().trimEnd('/').let { if ("://" in it) it else "http://$it" }

    suspend fun activateServer(serverId: String) = serverDao.activate(serverId)

    /** A UF code, or null for no region. */
    suspend fun setServerRegion(serverId: String, region: String?) = serverDao.setRegion(serverId, region)

    /** One sync pass, then the adult-category pass over what it found; returns the item count. */
    suspend fun sync(serverId: String, onProgress: (SyncProgress) -> Unit = {}): Int =
        sync.sync(serverId, onProgress).also { adultContentPolicy.applyServer(serverId) }

    fun cancelSync() = sync.cancel()

    /** The last sync pass of the server, for the diagnostics screens. */
    fun syncReport(serverId: String) = serverDao.report(serverId)

    /** Every stream of the server with the channel it was organised into. */
    fun serverVariants(serverId: String): Flow<List<ChannelVariantEntity>> = liveDao.serverVariants(serverId)

    fun epgProgramCount(serverId: String): Flow<Int> = epgDao.programCount(serverId)

    // Profiles

    fun profiles(): Flow<List<UserProfileEntity>> = profileDao.profiles()

    /** The active profile; with none yet, the first one is activated, or a "Principal" profile is made. */
    suspend fun activeProfileId(): String = profileLock.withLock {
        val profiles = profileDao.profilesNow()
        profiles.firstOrNull { it.isActive }?.id
            ?: profiles.firstOrNull()?.id?.also { profileDao.activate(it) }
            ?: createProfileLocked("Principal", false).id
    }

    /** A new profile with its "Minha TV" category; the adult categories already known get blocked for it. */
    suspend fun createProfile(name: String, isKids: Boolean): UserProfileEntity = profileLock.withLock { createProfileLocked(name, isKids) }

    private suspend fun createProfileLocked(name: String, isKids: Boolean): UserProfileEntity {
        val first = profileDao.profilesNow().isEmpty()
        val profile = UserProfileEntity(UUID.randomUUID().toString(), name, isKids, isActive = first)
        profileDao.upsert(profile)
        userDao.upsertCustomCategory(CustomCategoryEntity(myTvId(profile.id), profile.id, MY_TV_NAME))
        adultContentPolicy.applyAllServers(listOf(profile.id))
        return profile
    }

    suspend fun activateProfile(profileId: String) = profileDao.activate(profileId)

    // Live channels and categories

    fun liveChannels(serverId: String): Flow<List<CanonicalChannelEntity>> = liveDao.channels(serverId)

    fun liveCategories(serverId: String) = liveDao.categories(serverId)

    /** The profile's "Minha TV" channels in its order, marked as such. */
    fun myTvChannels(profileId: String, serverId: String): Flow<List<CanonicalChannelEntity>> =
        combine(userDao.memberIds(myTvId(profileId)), liveDao.channels(serverId)) { ids, channels ->
            val byId = channels.associateBy { it.id }
            ids.mapNotNull { byId[it]?.copy(mappingSource = MY_TV_VIRTUAL) }
        }

    suspend fun isMyTvChannel(channelId: String): Boolean =
        userDao.membersNow(myTvId(activeProfileId())).any { it.logicalChannelId == channelId }

    suspend fun channel(id: String): CanonicalChannelEntity? = liveDao.channel(id)

    fun variants(logicalChannelId: String?): Flow<List<ChannelVariantEntity>> =
        logicalChannelId?.let(liveDao::variants) ?: flowOf(emptyList())

    suspend fun variantsOf(logicalChannelId: String): List<ChannelVariantEntity> = liveDao.variantsOf(logicalChannelId)

    /** Saves a variant edit (enable, priority, primary, backup, region, quality, codec, what the player observed). */
    suspend fun updateVariant(variant: ChannelVariantEntity) = liveDao.upsertVariants(listOf(variant))

    /** Moves every variant of the source channel into the target, with its category memberships; the source channel goes. */
    suspend fun mergeChannels(targetId: String, sourceId: String) {
        if (targetId == sourceId) return
        database.withTransaction {
            liveDao.upsertVariants(liveDao.variantsOf(sourceId).map { it.copy(logicalChannelId = targetId, manualChannel = true) })
            userDao.moveMemberships(sourceId, targetId)
            liveDao.deleteChannel(sourceId)
        }
    }

    /** Gives the streams that were merged or moved into this channel back their own channels. */
    suspend fun unmergeChannel(channelId: String) {
        database.withTransaction {
            liveDao.variantsOf(channelId).filter { it.manualChannel }.forEach { variant ->
                val parsed = normalizer.parse(variant.sourceName)
                val ownId = "${variant.serverId}:${parsed.canonicalKey}".takeIf { it != channelId } ?: "$channelId:${variant.streamId}"
                if (liveDao.channel(ownId) == null) {
                    liveDao.upsertChannels(listOf(CanonicalChannelEntity(
                        id = ownId, serverId = variant.serverId, displayName = parsed.baseName, logoUrl = variant.streamIcon.orEmpty(),
                        channelNumber = variant.channelNumber, originalCategoryId = variant.categoryId, mappingSource = "NAME",
                        canonicalKey = ownId.substringAfter(':'), countryPrefix = parsed.countryPrefix, confidence = 60,
                        epgChannelId = variant.epgChannelId,
                    )))
                }
                liveDao.upsertVariants(listOf(variant.copy(logicalChannelId = ownId, manualChannel = false)))
            }
        }
    }

    /** Moves one variant to another channel; a channel left without variants goes. */
    suspend fun moveVariant(variantId: Long, targetChannelId: String) {
        database.withTransaction {
            val variant = liveDao.variantById(variantId) ?: return@withTransaction
            liveDao.upsertVariants(listOf(variant.copy(logicalChannelId = targetChannelId, manualChannel = true)))
            if (liveDao.variantsOf(variant.logicalChannelId).isEmpty()) liveDao.deleteChannel(variant.logicalChannelId)
        }
    }

    // Profile customisations

    fun channelCustomizations(profileId: String) = userDao.channelCustomizations(profileId)

    /** Applies the change to the channel's overrides, starting from defaults when it has none. */
    suspend fun customizeChannel(profileId: String, logicalChannelId: String, transform: (ChannelCustomizationEntity) -> ChannelCustomizationEntity) {
        val current = liveDao.customization(profileId, logicalChannelId) ?: ChannelCustomizationEntity(profileId, logicalChannelId)
        userDao.upsertChannelCustomization(transform(current).copy(profileId = profileId, logicalChannelId = logicalChannelId))
    }

    fun categoryCustomizations(serverId: String) = userDao.categoryCustomizations(serverId)

    /** Saves the category's rename, hide or order over any stored one. */
    suspend fun setCategoryCustomization(c: CategoryCustomizationEntity) {
        val stored = userDao.categoryCustomization(c.serverProfileId, c.rawCategoryId)
        userDao.upsertCategoryCustomization(c.copy(id = stored?.id ?: c.id))
    }

    fun customCategories(profileId: String) = userDao.customCategories(profileId)

    suspend fun createCustomCategory(profileId: String, name: String): CustomCategoryEntity {
        val order = (userDao.customCategoriesNow(profileId).maxOfOrNull { it.sortOrder } ?: 0) + 1
        return CustomCategoryEntity("$profileId:${UUID.randomUUID()}", profileId, name, sortOrder = order).also { userDao.upsertCustomCategory(it) }
    }

    suspend fun updateCustomCategory(category: CustomCategoryEntity) = userDao.upsertCustomCategory(category)

    fun customCategoryMembershipIdsFlow(customCategoryId: String): Flow<List<String>> = userDao.memberIds(customCategoryId)

    /** Adds the channel at the end of the custom category, or takes it out. */
    suspend fun setMembership(customCategoryId: String, logicalChannelId: String, member: Boolean) {
        if (member) {
            val members = userDao.membersNow(customCategoryId)
            if (members.none { it.logicalChannelId == logicalChannelId }) {
                userDao.upsertMember(CustomCategoryMemberEntity(customCategoryId, logicalChannelId, (members.maxOfOrNull { it.sortOrder } ?: 0) + 1))
            }
        } else {
            userDao.deleteMember(customCategoryId, logicalChannelId)
        }
    }

    /** Removes names, logos, overrides, custom categories and category adjustments; favourites, history and parental blocks stay. */
    suspend fun resetCustomizations(profileId: String) {
        database.withTransaction {
            userDao.deleteChannelCustomizations(profileId)
            userDao.deleteMembers(profileId)
            userDao.deleteCustomCategories(profileId)
            userDao.upsertCustomCategory(CustomCategoryEntity(myTvId(profileId), profileId, MY_TV_NAME))
            serverDao.allNow().forEach { userDao.deleteCategoryCustomizations(it.id) }
        }
    }

    // Parental blocks

    fun blocks(profileId: String): Flow<List<ContentBlockEntity>> = profileDao.blocks(profileId)

    suspend fun isBlocked(profileId: String, type: String, itemId: String): Boolean =
        profileDao.blocksNow(profileId).any { it.type == type && it.itemId == itemId }

    /** Blocks or unblocks the item and returns whether it is blocked now. */
    suspend fun toggleBlocked(profileId: String, type: String, itemId: String): Boolean {
        val blocked = !isBlocked(profileId, type, itemId)
        if (blocked) profileDao.block(ContentBlockEntity(profileId, type, itemId)) else profileDao.unblock(profileId, type, itemId)
        if (type == "LIVE") customizeChannel(profileId, itemId) { it.copy(blocked = blocked) }
        return blocked
    }

    /**
     * The blocks that stand between the profile and the channel, as "TYPE:itemId": the channel
     * itself, its server category, and the category it is opened from ("custom:<id>" or
     * "server:<categoryId>").
     */
    suspend fun liveBlockKeys(profileId: String, channelId: String, categorySource: String?): List<String> {
        val blocked = profileDao.blocksNow(profileId).map { "${it.type}:${it.itemId}" }.toSet()
        val channel = liveDao.channel(channelId)
        val keys = buildList {
            add("LIVE:$channelId")
            channel?.originalCategoryId?.let { add("LIVE_CATEGORY:${channel.serverId}:$it") }
            when {
                categorySource == null -> Unit
                categorySource.startsWith("custom:") -> add("CUSTOM_CATEGORY:${categorySource.removePrefix("custom:")}")
                categorySource.startsWith("server:") && channel != null ->
                    add("LIVE_CATEGORY:${channel.serverId}:${categorySource.removePrefix("server:")}")
            }
        }
        return keys.distinct().filter { it in blocked }
    }

    // Guide

    /** The programme on now and the next one, on the channel's own or overridden guide id. */
    suspend fun currentAndNext(logicalChannelId: String): Pair<EpgProgramEntity?, EpgProgramEntity?> {
        val (serverId, epgId) = guideOf(logicalChannelId) ?: return null to null
        val now = System.currentTimeMillis()
        val programs = epgDao.nowAndNext(serverId, epgId, now)
        val current = programs.firstOrNull { it.startUtcMillis <= now }
        return current to programs.firstOrNull { it !== current }
    }

    /** The channel's programmes from now on, by start time. */
    fun epg(logicalChannelId: String): Flow<List<EpgProgramEntity>> = flow {
        val guide = guideOf(logicalChannelId)
        if (guide == null) emit(emptyList()) else emitAll(epgDao.programs(guide.first, guide.second, System.currentTimeMillis()))
    }

    suspend fun availableEpgIds(serverId: String): List<String> = epgDao.channelIds(serverId)

    suspend fun clearEpg(serverId: String) {
        database.withTransaction {
            epgDao.deletePrograms(serverId)
            epgDao.deleteChannels(serverId)
        }
    }

    private suspend fun guideOf(logicalChannelId: String): Pair<String, String>? {
        val channel = liveDao.channel(logicalChannelId) ?: return null
        val epgId = liveDao.customization(activeProfileId(), logicalChannelId)?.epgChannelId ?: channel.epgChannelId
        return epgId?.let { channel.serverId to it }
    }

    // Movies and series

    fun movies(serverId: String) = vodDao.items(serverId)
    fun series(serverId: String) = seriesDao.items(serverId)
    fun movieCategories(serverId: String) = vodDao.categories(serverId)
    fun seriesCategories(serverId: String) = seriesDao.categories(serverId)
    suspend fun movie(id: String): VodItemEntity? = vodDao.item(id)
    suspend fun seriesItem(id: String): SeriesItemEntity? = seriesDao.item(id)
    suspend fun episode(id: String): EpisodeEntity? = seriesDao.episode(id)

    /** The series' episodes by season and number, asked of the panel the first time. */
    suspend fun episodes(seriesId: String): List<EpisodeEntity> {
        seriesDao.episodes(seriesId).takeIf { it.isNotEmpty() }?.let { return it }
        val series = seriesDao.item(seriesId) ?: return emptyList()
        val (base, user, pass) = credentials(series.serverId)
        val fetched = withContext(Dispatchers.IO) { xtream.seriesEpisodes(base, user, pass, series.seriesId) }.map {
            EpisodeEntity(
                "${series.serverId}:${it.id}", series.serverId, seriesId, it.id, it.season, it.episodeNum, it.title,
                it.duration, it.image, it.extension,
            )
        }
        seriesDao.upsertEpisodes(fetched)
        return fetched
    }

    // Favourites, history and resume points

    fun favorites(profileId: String): Flow<List<FavoriteEntity>> = userDao.favorites(profileId)

    suspend fun isFavorite(profileId: String, type: String, itemId: String) = userDao.isFavorite(profileId, type, itemId)

    /** Adds or removes the favourite (type LIVE, VOD or SERIES) and returns whether it is one now. */
    suspend fun toggleFavorite(profileId: String, type: String, itemId: String): Boolean {
        val favorite = !userDao.isFavorite(profileId, type, itemId)
        if (favorite) userDao.upsertFavorite(FavoriteEntity(profileId, type, itemId)) else userDao.deleteFavorite(profileId, type, itemId)
        return favorite
    }

    fun history(profileId: String): Flow<List<WatchHistoryEntity>> = userDao.history(profileId)

    suspend fun lastLiveChannelId(profileId: String, serverId: String): String? =
        userDao.lastItemId(profileId, serverId, PlaybackType.LIVE.name)

    /** Records what was watched, with the position reached for movies and episodes. */
    suspend fun saveProgress(profileId: String, type: PlaybackType, itemId: String, positionMs: Long, durationMs: Long) {
        val (serverId, title, image) = when (type) {
            PlaybackType.LIVE -> liveDao.channel(itemId)?.let { Triple(it.serverId, it.displayName, it.logoUrl) }
            PlaybackType.VOD -> vodDao.item(itemId)?.let { Triple(it.serverId, it.name, it.streamIcon) }
            PlaybackType.EPISODE -> seriesDao.episode(itemId)?.let { episode ->
                val series = seriesDao.item(episode.seriesId)
                Triple(episode.serverId, "${series?.name ?: ""} T${episode.seasonNumber}E${episode.episodeNumber} · ${episode.title}".trim(), episode.imageUrl ?: series?.cover)
            }
        } ?: return
        userDao.upsertHistory(WatchHistoryEntity(profileId, type.name, itemId, serverId, title, image, positionMs, durationMs))
    }

    /** Where a movie or episode stopped; 0 when it was not started or was watched to the end. */
    suspend fun resumePosition(profileId: String, type: PlaybackType, itemId: String): Long {
        val entry = userDao.historyEntry(profileId, type.name, itemId) ?: return 0
        return entry.positionMs.takeIf { entry.durationMs <= 0 || it < entry.durationMs * 95 / 100 } ?: 0
    }

    // Stream addresses

    suspend fun variantUrl(variant: ChannelVariantEntity): String {
        val (base, user, pass) = credentials(variant.serverId)
        return xtream.liveUrl(base, user, pass, variant.streamId)
    }

    suspend fun movieUrl(movie: VodItemEntity): String {
        val (base, user, pass) = credentials(movie.serverId)
        return xtream.movieUrl(base, user, pass, movie.streamId, movie.containerExtension)
    }

    suspend fun episodeUrl(episode: EpisodeEntity): String {
        val (base, user, pass) = credentials(episode.serverId)
        return xtream.episodeUrl(base, user, pass, episode.streamId, episode.containerExtension)
    }

    private suspend fun credentials(serverId: String): Triple<String, String, String> {
        val server = serverDao.byId(serverId) ?: error("Servidor não encontrado")
        val credentials = vault.get(serverId) ?: error("Credenciais não encontradas")
        return Triple(server.baseUrl.orEmpty(), credentials.username, credentials.password)
    }

    // Search

    /** Channels, movies and series of the server whose names hold the query, ignoring case and accents. */
    suspend fun search(serverId: String, query: String): SearchResults {
        val needle = normalizer.key(query)
        if (needle.isEmpty()) return SearchResults()
        fun matches(name: String) = normalizer.key(name).contains(needle)
        return SearchResults(
            channels = liveDao.channelsNow(serverId).filter { matches(it.displayName) }.sortedBy { it.displayName },
            movies = vodDao.itemsNow(serverId).filter { matches(it.name) },
            series = seriesDao.itemsNow(serverId).filter { matches(it.name) },
        )
    }

    /** Takes a server category out of the list kept for the playlist (its hide flag keeps it out after a sync). */
    suspend fun deleteLiveCategoryPermanently(serverId: String, categoryId: String) = liveDao.deleteCategory(serverId, categoryId)

    companion object {
        const val MY_TV_VIRTUAL = "MY_TV_VIRTUAL"
        const val MY_TV_NAME = "Minha TV"
        fun myTvId(profileId: String) = "$profileId:my-tv"
    }
}
