package br.com.aldetra.tv.matcher

import android.content.Context
import org.json.JSONArray

/** A channel the app knows: its key, the name it is shown under and the other names panels give it. */
data class CatalogChannel(val key: String, val name: String, val aliases: List<String>)

/** The app's built-in channel catalogue (assets/channel_catalog.json), looked up by normalised key. */
class CanonicalCatalogRepository(private val context: Context) {
    private val byKey: Map<String, CatalogChannel> by lazy {
        val normalizer = ChannelNameNormalizer()
        val json = context.assets.open("channel_catalog.json").use { it.readBytes().toString(Charsets.UTF_8) }
        val array = JSONArray(json)
        val channels = (0 until array.length()).map { array.getJSONObject(it) }.map { o ->
            val aliases = o.optJSONArray("aliases")
            CatalogChannel(o.getString("key"), o.getString("name"), (0 until (aliases?.length() ?: 0)).map { aliases!!.getString(it) })
        }
        buildMap {
            channels.forEach { c -> (c.aliases.map(normalizer::key) + c.key).forEach { putIfAbsent(it, c) } }
        }
    }

    /** The catalogue channel for a normalised name key, or null when the app doesn't know it. */
    fun match(key: String): CatalogChannel? = byKey[key]
}
