/*
 * Automatically blocks categories whose names look adult for every chosen profile, but only the
 * first time each profile, type and category combination is seen, so later runs never re-block a
 * combination already recorded. Both public entry points take the mutex, resolve the profiles,
 * then scan the live, VOD and series categories of one server or every server. Recorded
 * combinations persist in SharedPreferences.
 */
package br.com.aldetra.tv.repository

import android.content.Context
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.ContentBlockEntity
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local parental-control policy for categories discovered automatically.
 *
 * Categories are blocked only once per profile, the first time this installation
 * detects them.
 */
class AdultContentPolicy(
    context: Context,
    private val db: AppDatabase
) {
    /**
     * Holds the set of discovery keys under KEY_SEEN; it survives restarts and is what makes each
     * block one-shot.
     */
    private val prefs = context.getSharedPreferences("adult_content_policy", Context.MODE_PRIVATE)
    /**
     * Serializes the read-modify-write of the seen set. The Mutex is not reentrant, so the locked
     * helper must never call the public methods.
     */
    private val mutex = Mutex()

    suspend fun applyServer(serverId: String, profileIds: List<String>? = null) = mutex.withLock {
        val profiles = resolvedProfileIds(profileIds)
        applyServerLocked(serverId, profiles)
    }

    suspend fun applyAllServers(profileIds: List<String>? = null) = mutex.withLock {
        val profiles = resolvedProfileIds(profileIds)
        // Skips the server query when there is no profile to block for.
        if (profiles.isEmpty()) return@withLock
        db.serverDao().allNow().forEach { server ->
            applyServerLocked(server.id, profiles)
        }
    }

    // Falls back to every known profile when no explicit ids are given.
    private suspend fun resolvedProfileIds(explicit: List<String>?): List<String> {
        // Removes duplicate ids; an empty explicit list falls through to all profiles, just like
        // null.
        val profiles = explicit?.distinct().orEmpty()
        if (profiles.isNotEmpty()) return profiles
        return db.profileDao().profilesNow().map { it.id }
    }

    private suspend fun applyServerLocked(serverId: String, profileIds: List<String>) {
        if (profileIds.isEmpty()) return

        val candidates = buildList {
            db.liveDao().categoriesNow(serverId)
                .filter { isAdultCategoryName(it.name) }
                .forEach { add(CategoryCandidate("LIVE_CATEGORY", "$serverId:${it.categoryId}")) }
            db.vodDao().categoriesNow(serverId)
                .filter { isAdultCategoryName(it.name) }
                .forEach { add(CategoryCandidate("VOD_CATEGORY", "$serverId:${it.categoryId}")) }
            db.seriesDao().categoriesNow(serverId)
                .filter { isAdultCategoryName(it.name) }
                .forEach { add(CategoryCandidate("SERIES_CATEGORY", "$serverId:${it.categoryId}")) }
        }
        if (candidates.isEmpty()) return

        // Copies the set because the instance returned by getStringSet must not be modified in
        // place.
        val seen = prefs.getStringSet(KEY_SEEN, emptySet())?.toMutableSet() ?: mutableSetOf()
        var changed = false
        profileIds.forEach { profileId ->
            candidates.forEach { candidate ->
                val discoveryKey = "$profileId|${candidate.type}|${candidate.itemId}"
                // add returns false for a recorded key, so "p1|VOD_CATEGORY|s1:42" is blocked once
                // and skipped on every later run.
                if (seen.add(discoveryKey)) {
                    db.profileDao().block(
                        ContentBlockEntity(profileId, candidate.type, candidate.itemId)
                    )
                    changed = true
                }
            }
        }

        // Writes only when new keys were added; apply persists asynchronously.
        if (changed) prefs.edit().putStringSet(KEY_SEEN, seen.toSet()).apply()
    }

    private data class CategoryCandidate(val type: String, val itemId: String)

    companion object {
        private const val KEY_SEEN = "auto_blocked_category_discoveries_v1"

        fun isAdultCategoryName(name: String): Boolean {
            // NFD followed by removing combining marks strips accents, so "Erótico" becomes
            // "erotico".
            val normalized = Normalizer.normalize(name, Normalizer.Form.NFD)
                .replace("\\p{M}+".toRegex(), "")
                .lowercase(Locale.ROOT)
            // Matches 18+ or +18 only when not part of a longer number: "Filmes 18+" is true,
            // "118+" is not.
            if (normalized.contains(Regex("(^|[^0-9])18\\s*\\+($|[^0-9])")) ||
                normalized.contains(Regex("(^|[^0-9])\\+\\s*18($|[^0-9])"))
            ) return true

            // Collapses every run of other characters into one space, so "Sexo/Hot" becomes "sexo
            // hot".
            val tokens = normalized
                .replace("[^a-z0-9]+".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
            if (tokens.isBlank()) return false

            // Drops the phrase "adult swim" so it alone does not hit "adult"; "adult swim adults"
            // still matches through "adults".
            val withoutUnrelatedAdultSwim = tokens.replace(Regex("\\badult\\s+swim\\b"), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
            if (withoutUnrelatedAdultSwim.isBlank()) return false
            // Padding with spaces allows whole-word matches at both ends, so "sextou" does not hit
            // "sex" while "red light" still matches.
            val haystack = " $withoutUnrelatedAdultSwim "

            return ADULT_TERMS.any { term -> haystack.contains(" $term ") }
        }

        private val ADULT_TERMS = listOf(
            "xxx",
            "adult", "adults", "adulto", "adultos", "adulta", "adultas",
            "porn", "porno", "pornografia", "pornografico", "pornografica",
            "erotic", "erotico", "erotica", "erotismo",
            "sex", "sexo", "sexy", "sensual", "playboy", "penthouse",
            "hustler", "brazzers", "onlyfans", "red light", "redlight",
            "mature"
        )
    }
}
