/*
 * Declares the Room database over the twenty entities and hands out one DAO per area: servers,
 * profiles, live channels, movies, series, guide and per-profile choices. Each call to create
 * builds a new instance, so the caller has to keep the one it gets.
 */
package br.com.aldetra.tv.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Version 1 with no migrations: Room checks the entity schema when it opens the file, so a column
 * change needs a higher version and a migration.
 */
@Database(
    entities = [
        ServerProfileEntity::class, UserProfileEntity::class, ContentBlockEntity::class,
        RawLiveCategoryEntity::class, VodCategoryEntity::class, SeriesCategoryEntity::class,
        CanonicalChannelEntity::class, ChannelVariantEntity::class, ChannelCustomizationEntity::class,
        CategoryCustomizationEntity::class, CustomCategoryEntity::class, CustomCategoryMemberEntity::class,
        VodItemEntity::class, SeriesItemEntity::class, EpisodeEntity::class,
        EpgProgramEntity::class, EpgChannelEntity::class, FavoriteEntity::class, WatchHistoryEntity::class,
        SyncReportEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun serverDao(): ServerDao
    abstract fun profileDao(): ProfileDao
    abstract fun liveDao(): LiveDao
    abstract fun vodDao(): VodDao
    abstract fun seriesDao(): SeriesDao
    abstract fun epgDao(): EpgDao
    abstract fun userDao(): UserDao

    companion object {
        /**
         * The application context keeps the database from holding an Activity.
         */
        fun create(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "aldetra.db").build()
    }
}
