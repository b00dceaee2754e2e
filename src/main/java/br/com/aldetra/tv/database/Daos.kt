package br.com.aldetra.tv.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ServerDao {
    @Query("SELECT * FROM servers ORDER BY createdAt")
    fun all(): Flow<List<ServerProfileEntity>>

    @Query("SELECT * FROM servers ORDER BY createdAt")
    suspend fun allNow(): List<ServerProfileEntity>

    @Query("SELECT * FROM servers WHERE id = :id")
    suspend fun byId(id: String): ServerProfileEntity?

    @Upsert
    suspend fun upsert(server: ServerProfileEntity)

    @Upsert
    suspend fun upsertReport(report: SyncReportEntity)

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

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun block(block: ContentBlockEntity)

    @Query("SELECT * FROM content_blocks WHERE profileId = :profileId")
    fun blocks(profileId: String): Flow<List<ContentBlockEntity>>

    @Query("SELECT * FROM content_blocks WHERE profileId = :profileId")
    suspend fun blocksNow(profileId: String): List<ContentBlockEntity>

    @Query("DELETE FROM content_blocks WHERE profileId = :profileId AND type = :type AND itemId = :itemId")
    suspend fun unblock(profileId: String, type: String, itemId: String)
}

@Dao
interface LiveDao {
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

    @Upsert
    suspend fun upsertChannels(channels: List<CanonicalChannelEntity>)

    @Query("DELETE FROM canonical_channels WHERE serverId = :serverId")
    suspend fun deleteChannels(serverId: String)

    @Query("SELECT * FROM channel_variants WHERE serverId = :serverId")
    suspend fun variantsNow(serverId: String): List<ChannelVariantEntity>

    @Upsert
    suspend fun upsertVariants(variants: List<ChannelVariantEntity>)

    @Query("DELETE FROM channel_variants WHERE serverId = :serverId")
    suspend fun deleteVariants(serverId: String)

    @Query("SELECT * FROM channel_customizations WHERE profileId = :profileId AND logicalChannelId = :logicalChannelId")
    suspend fun customization(profileId: String, logicalChannelId: String): ChannelCustomizationEntity?

    @Query("SELECT * FROM channel_variants WHERE id = :id")
    suspend fun variantById(id: Long): ChannelVariantEntity?
}

@Dao
interface VodDao {
    @Query("SELECT * FROM vod_categories WHERE serverId = :serverId ORDER BY `order`")
    suspend fun categoriesNow(serverId: String): List<VodCategoryEntity>

    @Upsert
    suspend fun upsertCategories(categories: List<VodCategoryEntity>)

    @Query("DELETE FROM vod_categories WHERE serverId = :serverId")
    suspend fun deleteCategories(serverId: String)

    @Upsert
    suspend fun upsertItems(items: List<VodItemEntity>)

    @Query("DELETE FROM vod_items WHERE serverId = :serverId")
    suspend fun deleteItems(serverId: String)
}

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

    @Query("DELETE FROM series_items WHERE serverId = :serverId")
    suspend fun deleteItems(serverId: String)
}

@Dao
interface EpgDao {
    @Insert
    suspend fun insertPrograms(programs: List<EpgProgramEntity>)

    @Query("DELETE FROM epg_programs WHERE serverId = :serverId")
    suspend fun deletePrograms(serverId: String)

    @Upsert
    suspend fun upsertChannels(channels: List<EpgChannelEntity>)

    @Query("DELETE FROM epg_channels WHERE serverId = :serverId")
    suspend fun deleteChannels(serverId: String)
}
