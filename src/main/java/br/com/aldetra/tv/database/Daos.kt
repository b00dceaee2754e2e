/*
 * Room query interfaces, one per area, each reading and writing the tables that the entities
 * declare. Most reads come in two forms: a Flow, which Room re-emits whenever a table it reads
 * changes, for the screens, and a suspend "Now" form that returns one snapshot for sync and other
 * one-off work. Writes are upserts keyed by each entity's primary key, plus deletes scoped to a
 * server or a profile. The entities declare no foreign keys, so nothing cascades: a caller that
 * clears a server's channels, items or guide has to clear each related table itself.
 */
package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Server profiles and the single sync report kept for each server.
 */
@Dao
interface ServerDao {
    /**
     * Oldest server first, so new servers are added at the end of the list.
     */
    @Query("SELECT * FROM servers ORDER BY createdAt")
    fun all(): Flow<List<ServerProfileEntity>>

    @Query("SELECT * FROM servers ORDER BY createdAt")
    suspend fun allNow(): List<ServerProfileEntity>

    @Query("SELECT * FROM servers WHERE id = :id")
    suspend fun byId(id: String): ServerProfileEntity?

    @Upsert
    suspend fun upsert(server: ServerProfileEntity)

    @Query("DELETE FROM servers WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Each row gets the truth value of its id matching: with servers A and B, activate("B") leaves
     * A false and B true. An unknown id clears every row, leaving no active server.
     */
    @Query("UPDATE servers SET isActive = (id = :id)")
    suspend fun activate(id: String)

    /**
     * A null region clears the server's preference.
     */
    @Query("UPDATE servers SET preferredRegion = :region WHERE id = :id")
    suspend fun setRegion(id: String, region: String?)

    /**
     * sync_reports is keyed by serverId, so each pass replaces that server's previous report.
     */
    @Upsert
    suspend fun upsertReport(report: SyncReportEntity)

    /**
     * Emits null until the server's first report is written.
     */
    @Query("SELECT * FROM sync_reports WHERE serverId = :serverId")
    fun report(serverId: String): Flow<SyncReportEntity?>
}

@Dao
interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY createdAt")
    fun profiles(): Flow<List<UserProfileEntity>>

    @Query("SELECT * FROM profiles ORDER BY createdAt")
    suspend fun profilesNow(): List<UserProfileEntity>

    @Upsert
    suspend fun upsert(profile: UserProfileEntity)

    /**
     * Works the same way as ServerDao.activate: only the matching profile stays active, and an
     * unknown id deactivates all of them.
     */
    @Query("UPDATE profiles SET isActive = (id = :id)")
    suspend fun activate(id: String)

    /**
     * The row is the whole composite key, so blocking an item that is already blocked leaves the
     * row as it is and raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun block(block: ContentBlockEntity)

    @Query("SELECT * FROM content_blocks WHERE profileId = :profileId")
    fun blocks(profileId: String): Flow<List<ContentBlockEntity>>

    @Query("SELECT * FROM content_blocks WHERE profileId = :profileId")
    suspend fun blocksNow(profileId: String): List<ContentBlockEntity>

    /**
     * Removing a block that does not exist changes nothing.
     */
    @Query("DELETE FROM content_blocks WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun unblock(profileId: String, type: String, itemId: String)
}

@Dao
interface LiveDao {
    /**
     * order is an SQL keyword, so the column name has to be quoted in backticks.
     */
    @Query("SELECT * FROM live_categories WHERE serverId = :serverId ORDER BY `order`")
    fun categories(serverId: String): Flow<List<RawLiveCategoryEntity>>

    @Query("SELECT * FROM live_categories WHERE serverId = :serverId ORDER BY `order`")
    suspend fun categoriesNow(serverId: String): List<RawLiveCategoryEntity>

    @Upsert
    suspend fun upsertCategories(categories: List<RawLiveCategoryEntity>)

    @Query("DELETE FROM live_categories WHERE serverId = :serverId")
    suspend fun deleteCategories(serverId: String)

    @Query("SELECT * FROM canonical_channels WHERE serverId = :serverId")
    suspend fun channelsNow(serverId: String): List<CanonicalChannelEntity>

    /**
     * "channelNumber IS NULL" is 0 for numbered rows and 1 for the rest, so numbered channels come
     * first in ascending order and unnumbered ones follow by name. For example, numbers 5, null
     * "Alpha" and 2 sort as 2, 5, Alpha.
     */
    @Query("SELECT * FROM canonical_channels WHERE serverId = :serverId ORDER BY channelNumber IS NULL, channelNumber, displayName")
    fun channels(serverId: String): Flow<List<CanonicalChannelEntity>>

    @Query("SELECT * FROM canonical_channels WHERE id = :id")
    suspend fun channel(id: String): CanonicalChannelEntity?

    @Query("DELETE FROM canonical_channels WHERE id = :id")
    suspend fun deleteChannel(id: String)

    /**
     * Lower priority comes first; the id breaks ties, which keeps the order stable between
     * emissions.
     */
    @Query("SELECT * FROM channel_variants WHERE logicalChannelId = :logicalChannelId ORDER BY priority, id")
    fun variants(logicalChannelId: String): Flow<List<ChannelVariantEntity>>

    @Query("SELECT * FROM channel_variants WHERE logicalChannelId = :logicalChannelId ORDER BY priority, id")
    suspend fun variantsOf(logicalChannelId: String): List<ChannelVariantEntity>

    @Upsert
    suspend fun upsertChannels(channels: List<CanonicalChannelEntity>)

    /**
     * Removes only channel rows; their variants and per-profile customizations remain until they
     * are deleted separately.
     */
    @Query("DELETE FROM canonical_channels WHERE serverId = :serverId")
    suspend fun deleteChannels(serverId: String)

    @Query("SELECT * FROM channel_variants WHERE serverId = :serverId")
    suspend fun variantsNow(serverId: String): List<ChannelVariantEntity>

    /**
     * Grouped by channel, so the variants of one channel arrive next to each other.
     */
    @Query("SELECT * FROM channel_variants WHERE serverId = :serverId ORDER BY logicalChannelId, priority, id")
    fun serverVariants(serverId: String): Flow<List<ChannelVariantEntity>>

    /**
     * A variant with id 0 gets a newly generated id; one carrying an existing id updates that row.
     */
    @Upsert
    suspend fun upsertVariants(variants: List<ChannelVariantEntity>)

    @Query("DELETE FROM channel_variants WHERE serverId = :serverId")
    suspend fun deleteVariants(serverId: String)

    /**
     * Null when the profile has no overrides for this channel.
     */
    @Query("SELECT * FROM channel_customizations WHERE profileId = :profileId AND logicalChannelId = :logicalChannelId")
    suspend fun customization(profileId: String, logicalChannelId: String): ChannelCustomizationEntity?

    @Query("SELECT * FROM channel_variants WHERE id = :id")
    suspend fun variantById(id: Long): ChannelVariantEntity?

    @Query("DELETE FROM live_categories WHERE serverId = :serverId AND categoryId = :categoryId")
    suspend fun deleteCategory(serverId: String, categoryId: String)
}

/**
 * Movie categories and items, scoped by server.
 */
@Dao
interface VodDao {
    @Query("SELECT * FROM vod_categories WHERE serverId = :serverId ORDER BY `order`")
    suspend fun categoriesNow(serverId: String): List<VodCategoryEntity>

    @Upsert
    suspend fun upsertCategories(categories: List<VodCategoryEntity>)

    @Query("DELETE FROM vod_categories WHERE serverId = :serverId")
    suspend fun deleteCategories(serverId: String)

    /**
     * Item ids are "serverId:streamId", so upserting the same movie again updates its row instead
     * of adding one.
     */
    @Upsert
    suspend fun upsertItems(items: List<VodItemEntity>)

    @Query("DELETE FROM vod_items WHERE serverId = :serverId")
    suspend fun deleteItems(serverId: String)

    @Query("SELECT * FROM vod_categories WHERE serverId = :serverId ORDER BY `order`")
    fun categories(serverId: String): Flow<List<VodCategoryEntity>>

    /**
     * SQLite's default binary collation sorts uppercase before lowercase and accented initials
     * after "z".
     */
    @Query("SELECT * FROM vod_items WHERE serverId = :serverId ORDER BY name")
    fun items(serverId: String): Flow<List<VodItemEntity>>

    @Query("SELECT * FROM vod_items WHERE id = :id")
    suspend fun item(id: String): VodItemEntity?

    @Query("SELECT * FROM vod_items WHERE serverId = :serverId ORDER BY name")
    suspend fun itemsNow(serverId: String): List<VodItemEntity>
}

/**
 * Series categories, series and episodes.
 */
@Dao
interface SeriesDao {
    @Query("SELECT * FROM series_categories WHERE serverId = :serverId ORDER BY `order`")
    suspend fun categoriesNow(serverId: String): List<SeriesCategoryEntity>

    @Upsert
    suspend fun upsertCategories(categories: List<SeriesCategoryEntity>)

    @Query("DELETE FROM series_categories WHERE serverId = :serverId")
    suspend fun deleteCategories(serverId: String)

    @Upsert
    suspend fun upsertItems(items: List<SeriesItemEntity>)

    /**
     * Episodes are keyed by series id and this delete leaves them in place.
     */
    @Query("DELETE FROM series_items WHERE serverId = :serverId")
    suspend fun deleteItems(serverId: String)

    /**
     * Season first, then episode within it: S1E2 comes before S2E1.
     */
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY seasonNumber, episodeNumber")
    suspend fun episodes(seriesId: String): List<EpisodeEntity>

    @Query("SELECT * FROM episodes WHERE id = :id")
    suspend fun episode(id: String): EpisodeEntity?

    @Upsert
    suspend fun upsertEpisodes(episodes: List<EpisodeEntity>)

    @Query("SELECT * FROM series_categories WHERE serverId = :serverId ORDER BY `order`")
    fun categories(serverId: String): Flow<List<SeriesCategoryEntity>>

    @Query("SELECT * FROM series_items WHERE serverId = :serverId ORDER BY name")
    fun items(serverId: String): Flow<List<SeriesItemEntity>>

    @Query("SELECT * FROM series_items WHERE id = :id")
    suspend fun item(id: String): SeriesItemEntity?

    @Query("SELECT * FROM series_items WHERE serverId = :serverId ORDER BY name")
    suspend fun itemsNow(serverId: String): List<SeriesItemEntity>
}

/**
 * XMLTV programmes and channel ids for each server.
 */
@Dao
interface EpgDao {
    /**
     * A plain insert with generated ids: inserting the same guide twice duplicates every
     * programme, so deletePrograms has to run first.
     */
    @Insert
    suspend fun insertPrograms(programs: List<EpgProgramEntity>)

    @Query("DELETE FROM epg_programs WHERE serverId = :serverId")
    suspend fun deletePrograms(serverId: String)

    @Upsert
    suspend fun upsertChannels(channels: List<EpgChannelEntity>)

    @Query("DELETE FROM epg_channels WHERE serverId = :serverId")
    suspend fun deleteChannels(serverId: String)

    @Query("SELECT COUNT(*) FROM epg_programs WHERE serverId = :serverId")
    fun programCount(serverId: String): Flow<Int>

    @Query("SELECT epgChannelId FROM epg_channels WHERE serverId = :serverId ORDER BY epgChannelId")
    suspend fun channelIds(serverId: String): List<String>

    /**
     * Keeps every programme that is still running at from. If from is 10:30, a 10:00–11:00 show is
     * included, but one that ended at exactly 10:30 is not.
     */
    @Query("SELECT * FROM epg_programs WHERE serverId = :serverId AND epgChannelId = :epgChannelId AND endUtcMillis > :from ORDER BY startUtcMillis")
    fun programs(serverId: String, epgChannelId: String, from: Long): Flow<List<EpgProgramEntity>>

    /**
     * Returns zero to two rows. When nothing is airing at from, the first row is the next
     * programme, not a current one.
     */
    @Query("SELECT * FROM epg_programs WHERE serverId = :serverId AND epgChannelId = :epgChannelId AND endUtcMillis > :from ORDER BY startUtcMillis LIMIT 2")
    suspend fun nowAndNext(serverId: String, epgChannelId: String, from: Long): List<EpgProgramEntity>
}

/** What a profile made of the catalogue: overrides, custom categories, blocks, favourites and history. */
@Dao
interface UserDao {
    /**
     * Per-profile channel overrides; category customizations are keyed by server.
     */
    @Query("SELECT * FROM channel_customizations WHERE profileId = :profileId")
    fun channelCustomizations(profileId: String): Flow<List<ChannelCustomizationEntity>>

    @Query("SELECT * FROM channel_customizations WHERE profileId = :profileId")
    suspend fun channelCustomizationsNow(profileId: String): List<ChannelCustomizationEntity>

    @Upsert
    suspend fun upsertChannelCustomization(customization: ChannelCustomizationEntity)

    @Query("DELETE FROM channel_customizations WHERE profileId = :profileId")
    suspend fun deleteChannelCustomizations(profileId: String)

    /**
     * Filters on serverProfileId even though the parameter is called serverId.
     */
    @Query("SELECT * FROM category_customizations WHERE serverProfileId = :serverId")
    fun categoryCustomizations(serverId: String): Flow<List<CategoryCustomizationEntity>>

    @Query("SELECT * FROM category_customizations WHERE serverProfileId = :serverId")
    suspend fun categoryCustomizationsNow(serverId: String): List<CategoryCustomizationEntity>

    @Query("SELECT * FROM category_customizations WHERE serverProfileId = :serverId AND rawCategoryId = :rawCategoryId")
    suspend fun categoryCustomization(serverId: String, rawCategoryId: String): CategoryCustomizationEntity?

    @Upsert
    suspend fun upsertCategoryCustomization(customization: CategoryCustomizationEntity)

    /**
     * Drops all category renames, hides and orderings for the server, custom-list keys included.
     */
    @Query("DELETE FROM category_customizations WHERE serverProfileId = :serverId")
    suspend fun deleteCategoryCustomizations(serverId: String)

    @Query("SELECT * FROM custom_categories WHERE profileId = :profileId ORDER BY sortOrder, name")
    fun customCategories(profileId: String): Flow<List<CustomCategoryEntity>>

    @Query("SELECT * FROM custom_categories WHERE profileId = :profileId ORDER BY sortOrder, name")
    suspend fun customCategoriesNow(profileId: String): List<CustomCategoryEntity>

    @Upsert
    suspend fun upsertCustomCategory(category: CustomCategoryEntity)

    @Query("DELETE FROM custom_categories WHERE profileId = :profileId")
    suspend fun deleteCustomCategories(profileId: String)

    /**
     * Only the channel ids, in the user's order, for screens that look up the channels themselves.
     */
    @Query("SELECT logicalChannelId FROM custom_category_members WHERE customCategoryId = :customCategoryId ORDER BY sortOrder")
    fun memberIds(customCategoryId: String): Flow<List<String>>

    @Query("SELECT * FROM custom_category_members WHERE customCategoryId = :customCategoryId ORDER BY sortOrder")
    suspend fun membersNow(customCategoryId: String): List<CustomCategoryMemberEntity>

    @Upsert
    suspend fun upsertMember(member: CustomCategoryMemberEntity)

    @Query("DELETE FROM custom_category_members WHERE customCategoryId = :customCategoryId AND logicalChannelId = :logicalChannelId")
    suspend fun deleteMember(customCategoryId: String, logicalChannelId: String)

    /**
     * Finds members through the profile's categories, so it has to run before
     * deleteCustomCategories; once the categories are gone, the subquery matches nothing.
     */
    @Query("DELETE FROM custom_category_members WHERE customCategoryId IN (SELECT id FROM custom_categories WHERE profileId = :profileId)")
    suspend fun deleteMembers(profileId: String)

    /**
     * Moves the source's memberships to the target, except in categories that already hold the
     * target, where the composite key would clash. If the source is in C1 and C2 and the target is
     * in C2, the C1 row is moved and the C2 source row stays.
     */
    @Query("UPDATE custom_category_members SET logicalChannelId = :targetId WHERE logicalChannelId = :sourceId AND customCategoryId NOT IN (SELECT customCategoryId FROM custom_category_members WHERE logicalChannelId = :targetId)")
    suspend fun moveMemberships(sourceId: String, targetId: String)

    @Query("SELECT * FROM favorites WHERE profileId = :profileId ORDER BY addedAt DESC")
    fun favorites(profileId: String): Flow<List<FavoriteEntity>>

    /**
     * COUNT(*) > 0 gives SQLite 0 or 1, which Room maps to the Boolean.
     */
    @Query("SELECT COUNT(*) > 0 FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun isFavorite(profileId: String, type: String, itemId: String): Boolean

    /**
     * Adding an existing favourite again overwrites its addedAt, which moves it to the top of
     * favorites().
     */
    @Upsert
    suspend fun upsertFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun deleteFavorite(profileId: String, type: String, itemId: String)

    /**
     * Most recently updated entry first.
     */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId ORDER BY updatedAt DESC")
    fun history(profileId: String): Flow<List<WatchHistoryEntity>>

    /**
     * Null when the item has no saved position for the profile.
     */
    @Query("SELECT * FROM watch_history WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun historyEntry(profileId: String, type: String, itemId: String): WatchHistoryEntity?

    @Query("SELECT itemId FROM watch_history WHERE profileId = :profileId AND serverId = :serverId AND type = :type ORDER BY updatedAt DESC LIMIT 1")
    suspend fun lastItemId(profileId: String, serverId: String, type: String): String?

    @Upsert
    suspend fun upsertHistory(entry: WatchHistoryEntity)
}
