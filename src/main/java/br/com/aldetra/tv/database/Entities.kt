package br.com.aldetra.tv.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** An Xtream panel the user added; its credentials live in CredentialVault, not here. */
@Entity(tableName = "servers")
data class ServerProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val baseUrl: String?,
    /** The panel's account status from the last login test or sync (user_info.status). */
    val status: String? = null,
    val isActive: Boolean = false,
    /** A Brazilian UF code, or null for no region. */
    val preferredRegion: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)

@Entity(tableName = "profiles")
data class UserProfileEntity(
    @PrimaryKey val id: String,
    val name: String,
    val isKids: Boolean = false,
    val isActive: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)

/**
 * A parental block: type LIVE (itemId = channel id), LIVE_CATEGORY, VOD_CATEGORY, SERIES_CATEGORY
 * (itemId = "serverId:categoryId") or CUSTOM_CATEGORY (itemId = custom category id).
 */
@Entity(tableName = "content_blocks", primaryKeys = ["profileId", "type", "itemId"])
data class ContentBlockEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
)

@Entity(tableName = "live_categories", primaryKeys = ["serverId", "categoryId"])
data class RawLiveCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val order: Int,
    val type: String = "LIVE",
)

@Entity(tableName = "vod_categories", primaryKeys = ["serverId", "categoryId"])
data class VodCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val order: Int,
)

@Entity(tableName = "series_categories", primaryKeys = ["serverId", "categoryId"])
data class SeriesCategoryEntity(
    val serverId: String,
    val categoryId: String,
    val name: String,
    val order: Int,
)

/** A logical channel: the streams of one channel grouped as its variants. Its id is "serverId:canonicalKey". */
@Entity(tableName = "canonical_channels", indices = [Index("serverId")])
data class CanonicalChannelEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val displayName: String,
    val logoUrl: String = "",
    val channelNumber: Int? = null,
    /** The server live category_id the channel came from. */
    val originalCategoryId: String? = null,
    /** How the streams were grouped: CATALOG (known channel), NAME (normalised name only) or MANUAL (merged by the user). */
    val mappingSource: String,
    val canonicalKey: String,
    val countryPrefix: String = "",
    /** 0 to 100: how sure the grouping is. */
    val confidence: Int = 0,
    /** The XMLTV channel id of its streams (epg_channel_id). */
    val epgChannelId: String? = null,
) {
    /** The category it is listed under: its server category, or "-" without one. */
    fun resolvedCategory(): String = originalCategoryId ?: "-"
}

/** One stream of a logical channel, as the panel gives it. */
@Entity(
    tableName = "channel_variants",
    indices = [Index("logicalChannelId"), Index(value = ["serverId", "streamId"], unique = true)],
)
data class ChannelVariantEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val logicalChannelId: String,
    val serverId: String,
    val streamId: Long,
    val sourceName: String,
    /** UHD4K, FHD, HD or SD. */
    val resolutionClass: String,
    /** H264 or HEVC. */
    val codec: String,
    /** The affiliate's UF, or null for the national feed. */
    val region: String? = null,
    val healthScore: Int = 100,
    val isEnabled: Boolean = true,
    val isPrimary: Boolean = false,
    val isBackup: Boolean = false,
    /** Lower plays first among variants of the same fit. */
    val priority: Int = 0,
    /** A short label such as "FHD HEVC". */
    val quality: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val observedWidth: Int? = null,
    val observedHeight: Int? = null,
    val observedCodec: String? = null,
    val observedFps: Float? = null,
    val observedBitrate: Long? = null,
    val categoryId: String? = null,
    val epgChannelId: String? = null,
    val streamIcon: String? = null,
    val channelNumber: Int? = null,
    /** Set when the user moved this stream to another channel by hand; a sync keeps it there. */
    val manualChannel: Boolean = false,
) {
    fun displayRegion(): String = region ?: "-"
}

/** Per-profile overrides of a logical channel. */
@Entity(tableName = "channel_customizations", primaryKeys = ["profileId", "logicalChannelId"])
data class ChannelCustomizationEntity(
    val profileId: String,
    val logicalChannelId: String,
    val hidden: Boolean = false,
    val blocked: Boolean = false,
    val customName: String? = null,
    val customLogoUrl: String? = null,
    val customNumber: Int? = null,
    val preferredRegion: String? = null,
    /** A QualityPreference name. */
    val preferredQuality: String? = null,
    /** A CodecPreference name. */
    val preferredCodec: String? = null,
    val epgChannelId: String? = null,
)

/**
 * Rename, hide or reorder of a server live category ("serverId" + its category_id) or of a custom
 * category list entry (keys "custom:<id>" and "custom:all").
 */
@Entity(tableName = "category_customizations", indices = [Index(value = ["serverProfileId", "rawCategoryId"], unique = true)])
data class CategoryCustomizationEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverProfileId: String,
    val rawCategoryId: String,
    val customName: String? = null,
    val hidden: Boolean = false,
    val sortOrder: Int = 0,
)

/** A user category of a profile; "Minha TV" has the id "<profileId>:my-tv". */
@Entity(tableName = "custom_categories", indices = [Index("profileId")])
data class CustomCategoryEntity(
    @PrimaryKey val id: String,
    val profileId: String,
    val name: String,
    val hidden: Boolean = false,
    val sortOrder: Int = 0,
)

/** A channel in a custom category, in the user's order. */
@Entity(tableName = "custom_category_members", primaryKeys = ["customCategoryId", "logicalChannelId"])
data class CustomCategoryMemberEntity(
    val customCategoryId: String,
    val logicalChannelId: String,
    val sortOrder: Int = 0,
)

/** A movie; its id is "serverId:streamId". */
@Entity(tableName = "vod_items", indices = [Index("serverId")])
data class VodItemEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val streamId: Long,
    val name: String,
    val streamIcon: String? = null,
    val year: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val categoryId: String? = null,
    val containerExtension: String = "mp4",
    val plot: String? = null,
)

/** A series; its id is "serverId:seriesId". */
@Entity(tableName = "series_items", indices = [Index("serverId")])
data class SeriesItemEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val seriesId: Long,
    val name: String,
    val cover: String? = null,
    val releaseDate: String? = null,
    val genre: String? = null,
    val rating: String? = null,
    val categoryId: String? = null,
    val plot: String? = null,
)

/** An episode; its id is "serverId:episodeStreamId", seriesId is the SeriesItemEntity id. */
@Entity(tableName = "episodes", indices = [Index("seriesId")])
data class EpisodeEntity(
    @PrimaryKey val id: String,
    val serverId: String,
    val seriesId: String,
    val streamId: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val duration: String? = null,
    val imageUrl: String? = null,
    val containerExtension: String = "mp4",
)

/** A guide programme; times are UTC epoch milliseconds. */
@Entity(tableName = "epg_programs", indices = [Index(value = ["serverId", "epgChannelId", "startUtcMillis"])])
data class EpgProgramEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val serverId: String,
    val epgChannelId: String,
    val startUtcMillis: Long,
    val endUtcMillis: Long,
    val title: String,
    val description: String = "",
)

/** A channel id of a server's XMLTV guide. */
@Entity(tableName = "epg_channels", primaryKeys = ["serverId", "epgChannelId"])
data class EpgChannelEntity(
    val serverId: String,
    val epgChannelId: String,
    val displayName: String,
)

/** type LIVE, VOD or SERIES. */
@Entity(tableName = "favorites", primaryKeys = ["profileId", "type", "itemId"])
data class FavoriteEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val addedAt: Long = System.currentTimeMillis(),
)

/** What a profile watched (type LIVE, VOD or EPISODE), with the resume point of movies and episodes. */
@Entity(tableName = "watch_history", primaryKeys = ["profileId", "type", "itemId"])
data class WatchHistoryEntity(
    val profileId: String,
    val type: String,
    val itemId: String,
    val serverId: String,
    val title: String,
    val imageUrl: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val updatedAt: Long = System.currentTimeMillis(),
)

/** The last sync pass of a server: when, how each step went, the failing step and its error, and the counts. */
@Entity(tableName = "sync_reports")
data class SyncReportEntity(
    @PrimaryKey val serverId: String,
    val startedAt: Long,
    val finishedAt: Long,
    val success: Boolean,
    /** One line per step: "Canais ao vivo: ok (12)". */
    val steps: String,
    val failedStep: String? = null,
    val error: String? = null,
    val liveStreams: Int = 0,
    val channels: Int = 0,
    val movies: Int = 0,
    val series: Int = 0,
    val programs: Int = 0,
    val epgChannels: Int = 0,
)
