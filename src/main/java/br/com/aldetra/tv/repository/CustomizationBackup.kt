/*
 * Turns a profile's customisations into a JSON document and restores them from one. exportAsJson
 * reads DAO snapshots into three arrays tagged with a format name and version 1. importJson first
 * parses the whole file into entities and only then, in one Room transaction, deletes the
 * profile's channel overrides, category memberships and custom categories and writes the ones from
 * the file. A parse error therefore leaves the database as it was. Category adjustments are stored
 * by server and raw category rather than by profile, and they are merged, not replaced.
 */
package br.com.aldetra.tv.repository

import androidx.room.withTransaction
import br.com.aldetra.tv.database.AppDatabase
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.database.CustomCategoryEntity
import br.com.aldetra.tv.database.CustomCategoryMemberEntity
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A profile's customisations as a JSON file: channel overrides, custom categories with their
 * channels, and the category adjustments of each server. Credentials are never in it.
 */
class CustomizationBackup(private val database: AppDatabase) {
    private val userDao = database.userDao()

    suspend fun exportAsJson(profileId: String): String {
        val channels = JSONArray()
        // putOpt leaves out null values, and on import text() reads a missing key back as null.
        userDao.channelCustomizationsNow(profileId).forEach { c ->
            channels.put(JSONObject().put("channel", c.logicalChannelId).put("hidden", c.hidden).put("blocked", c.blocked)
                .putOpt("name", c.customName).putOpt("logo", c.customLogoUrl).putOpt("number", c.customNumber)
                .putOpt("region", c.preferredRegion).putOpt("quality", c.preferredQuality).putOpt("codec", c.preferredCodec)
                .putOpt("epg", c.epgChannelId))
        }
        val categories = JSONArray()
        // The id loses its profile prefix so that the file can be imported into another profile:
        // "p1:kids" is saved as "kids" and comes back as "p2:kids".
        userDao.customCategoriesNow(profileId).forEach { c ->
            categories.put(JSONObject().put("id", c.id.removePrefix("$profileId:")).put("name", c.name).put("hidden", c.hidden)
                .put("order", c.sortOrder).put("channels", JSONArray(userDao.membersNow(c.id).map { it.logicalChannelId })))
        }
        val adjustments = JSONArray()
        // Includes the adjustments of every server, whichever profile is exported.
        database.serverDao().allNow().flatMap { userDao.categoryCustomizationsNow(it.id) }.forEach { c ->
            adjustments.put(JSONObject().put("server", c.serverProfileId).put("category", c.rawCategoryId).putOpt("name", c.customName)
                .put("hidden", c.hidden).put("order", c.sortOrder))
        }
        // Import checks only the format name, not the version; toString(2) indents the output by
        // two spaces.
        return JSONObject().put("format", FORMAT).put("version", 1).put("channels", channels)
            .put("customCategories", categories).put("categoryAdjustments", adjustments).toString(2)
    }

    /** Replaces the profile's customisations with those of the file; fails with a message on a file that is not such a backup. */
    suspend fun importJson(profileId: String, json: String) {
        if (json.isBlank()) throw IllegalArgumentException("Arquivo vazio.")
        val root = try {
            // The format check sits inside the try, so invalid JSON and a foreign JSON document
            // give the same message.
            JSONObject(json).also { require(it.optString("format") == FORMAT) }
        } catch (e: Exception) {
            throw IllegalArgumentException("O arquivo não é um backup de personalizações do AldeTra.", e)
        }
        try {
            // Missing arrays become empty lists through objects(); "number" is read only when
            // present, and a value that is not a number throws JSONException.
            val channels = root.optJSONArray("channels").objects().map { o ->
                ChannelCustomizationEntity(
                    profileId, o.getString("channel"), o.optBoolean("hidden"), o.optBoolean("blocked"), o.text("name"),
                    o.text("logo"), if (o.has("number")) o.getInt("number") else null, o.text("region"), o.text("quality"),
                    o.text("codec"), o.text("epg"),
                )
            }
            // Each custom category is kept with its channel ids in file order; the order becomes
            // the member positions below.
            val categories = root.optJSONArray("customCategories").objects().map { o ->
                CustomCategoryEntity("$profileId:${o.getString("id")}", profileId, o.getString("name"), o.optBoolean("hidden"), o.optInt("order")) to
                    o.optJSONArray("channels").let { ids -> (0 until (ids?.length() ?: 0)).map { ids!!.getString(it) } }
            }
            // The id of 0 is replaced inside the transaction by the id of any existing row.
            val adjustments = root.optJSONArray("categoryAdjustments").objects().map { o ->
                CategoryCustomizationEntity(0, o.getString("server"), o.getString("category"), o.text("name"), o.optBoolean("hidden"), o.optInt("order"))
            }
            // Everything is parsed before this point, so the transaction either writes the whole
            // file or nothing.
            database.withTransaction {
                userDao.deleteChannelCustomizations(profileId)
                userDao.deleteMembers(profileId)
                userDao.deleteCustomCategories(profileId)
                channels.forEach { userDao.upsertChannelCustomization(it) }
                categories.forEach { (category, members) ->
                    userDao.upsertCustomCategory(category)
                    // Positions start at 1 and follow the file's order.
                    members.forEachIndexed { i, id -> userDao.upsertMember(CustomCategoryMemberEntity(category.id, id, i + 1)) }
                }
                // Reuses the id of an existing adjustment for the same server and category, so the
                // upsert overwrites that row; adjustments that are not in the file are kept.
                adjustments.forEach { c ->
                    userDao.upsertCategoryCustomization(c.copy(id = userDao.categoryCustomization(c.serverProfileId, c.rawCategoryId)?.id ?: 0))
                }
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException("Backup incompleto ou corrompido: ${e.message}", e)
        }
    }

    private companion object {
        const val FORMAT = "aldetra-customizacoes"
    }
}

/**
 * A null array gives an empty list; an element that is not an object throws JSONException.
 */
private fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/**
 * A missing key and a JSON null both give null; any other value is returned as text.
 */
private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)
