/*
 * Talks to an Xtream-style panel over plain HTTP GET, turns its JSON into the data classes
 * declared here, and builds playback URLs. Every request goes through open, which sets 15-second
 * timeouts and turns bad addresses, unreachable hosts, 401/403 and non-2xx codes into
 * XtreamException. List calls go through array, which treats any body not starting with "[" as an
 * empty list, and each field is read with optText, so missing, null or blank values become null.
 * The client keeps no state, and the credentials are passed to every call.
 */
package br.com.aldetra.tv.xtream

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Thrown with a message the UI can show as is. */
class XtreamException(message: String, cause: Throwable? = null) : IOException(message, cause)

/**
 * expiresAt is the raw exp_date text; no date parsing happens here.
 */
data class XtreamAccount(val status: String, val expiresAt: String?)
data class XtreamCategory(val id: String, val name: String)
/**
 * num is null when the panel's "num" is missing or is not an integer.
 */
data class XtreamLiveStream(val streamId: Long, val name: String, val categoryId: String?, val epgChannelId: String?, val icon: String?, val num: Int?)
data class XtreamMovie(
    val streamId: Long, val name: String, val categoryId: String?, val icon: String?, val rating: String?,
    val year: String?, val genre: String?, val extension: String, val plot: String?,
)
data class XtreamSeries(
    val seriesId: Long, val name: String, val categoryId: String?, val cover: String?, val releaseDate: String?,
    val genre: String?, val rating: String?, val plot: String?,
)
data class XtreamEpisode(val id: String, val season: Int, val episodeNum: Int, val title: String, val extension: String, val duration: String?, val image: String?)

/** The Xtream panel API: {base}/player_api.php, {base}/xmltv.php and the stream URLs. */
class XtreamClient {
    /** The account check ("Testar e salvar"): fails when the panel refuses the login or can't be reached. */
    fun account(baseUrl: String, username: String, password: String): XtreamAccount {
        // With a null action the URL carries no action parameter. A body that is not a JSON object
        // makes the JSONObject constructor throw JSONException, not XtreamException.
        val json = JSONObject(get(apiUrl(baseUrl, username, password, null)))
        val user = json.optJSONObject("user_info") ?: throw XtreamException("Resposta inválida do servidor")
        // A missing auth field counts as 0, so it gets the same message as a refused login.
        if (user.optInt("auth", 0) != 1) throw XtreamException("Usuário ou senha inválidos")
        // The status falls back to "Active" when the field is missing.
        return XtreamAccount(user.optString("status", "Active"), user.optText("exp_date"))
    }

    fun liveCategories(base: String, user: String, pass: String) = categories(base, user, pass, "get_live_categories")
    fun vodCategories(base: String, user: String, pass: String) = categories(base, user, pass, "get_vod_categories")
    fun seriesCategories(base: String, user: String, pass: String) = categories(base, user, pass, "get_series_categories")

    /**
     * getLong throws when stream_id is missing, so one element without an id fails the whole list;
     * entries that are not objects are already dropped by objects().
     */
    fun liveStreams(base: String, user: String, pass: String): List<XtreamLiveStream> =
        array(base, user, pass, "get_live_streams").objects().map {
            XtreamLiveStream(
                it.getLong("stream_id"), it.optString("name"), it.optText("category_id"), it.optText("epg_channel_id"),
                it.optText("stream_icon"), it.optText("num")?.toIntOrNull(),
            )
        }

    /**
     * The extension falls back to "mp4" when container_extension is missing or blank; it becomes
     * the file suffix in movieUrl.
     */
    fun movies(base: String, user: String, pass: String): List<XtreamMovie> =
        array(base, user, pass, "get_vod_streams").objects().map {
            XtreamMovie(
                it.getLong("stream_id"), it.optString("name"), it.optText("category_id"), it.optText("stream_icon"),
                it.optText("rating"), it.optText("year"), it.optText("genre"), it.optText("container_extension") ?: "mp4",
                it.optText("plot"),
            )
        }

    fun series(base: String, user: String, pass: String): List<XtreamSeries> =
        array(base, user, pass, "get_series").objects().map {
            XtreamSeries(
                it.getLong("series_id"), it.optString("name"), it.optText("category_id"), it.optText("cover"),
                it.optText("releaseDate"), it.optText("genre"), it.optText("rating"), it.optText("plot"),
            )
        }

    /** The episodes of a series, by season. */
    fun seriesEpisodes(base: String, user: String, pass: String, seriesId: Long): List<XtreamEpisode> {
        // series_id is appended after the action parameter, so it joins the same query string.
        val json = JSONObject(get(apiUrl(base, user, pass, "get_series_info") + "&series_id=$seriesId"))
        // A missing "episodes" field, or one that is not an object, gives an empty list rather
        // than an error.
        val seasons = json.optJSONObject("episodes") ?: return emptyList()
        // Each key of "episodes" names a season. The episode's own season field wins, then the
        // key, then 1: key "2" with no field gives 2, and key "x" gives 1. The sort by season,
        // then episode number, puts S1E3 before S2E1 whatever the key order in the JSON.
        return seasons.keys().asSequence().flatMap { season ->
            seasons.getJSONArray(season).objects().map {
                val info = it.optJSONObject("info")
                XtreamEpisode(
                    it.getString("id"), it.optText("season")?.toIntOrNull() ?: season.toIntOrNull() ?: 1,
                    it.optText("episode_num")?.toIntOrNull() ?: 0, it.optString("title"),
                    it.optText("container_extension") ?: "mp4", info?.optText("duration"), info?.optText("movie_image"),
                )
            }
        }.sortedWith(compareBy({ it.season }, { it.episodeNum })).toList()
    }

    /** The XMLTV guide; the caller closes the stream. */
    fun xmltv(base: String, user: String, pass: String): InputStream =
        open("${base.trimEnd('/')}/xmltv.php?username=${enc(user)}&password=${enc(pass)}")

    fun liveUrl(base: String, user: String, pass: String, streamId: Long) = "${base.trimEnd('/')}/live/${segment(user)}/${segment(pass)}/$streamId.ts"
    fun movieUrl(base: String, user: String, pass: String, streamId: Long, extension: String) =
        "${base.trimEnd('/')}/movie/${segment(user)}/${segment(pass)}/$streamId.$extension"
    fun episodeUrl(base: String, user: String, pass: String, episodeId: String, extension: String) =
        "${base.trimEnd('/')}/series/${segment(user)}/${segment(pass)}/$episodeId.$extension"

    private fun categories(base: String, user: String, pass: String, action: String) =
        array(base, user, pass, action).objects().map { XtreamCategory(it.getString("category_id"), it.optString("category_name")) }

    /**
     * Panel errors and empty answers that are not arrays therefore look the same as a list with no
     * entries.
     */
    private fun array(base: String, user: String, pass: String, action: String): JSONArray {
        val body = get(apiUrl(base, user, pass, action)).trim()
        // Panels answer an empty object or nothing where a list is empty.
        return if (body.startsWith("[")) JSONArray(body) else JSONArray()
    }

    private fun apiUrl(base: String, user: String, pass: String, action: String?) =
        "${base.trimEnd('/')}/player_api.php?username=${enc(user)}&password=${enc(pass)}" + (action?.let { "&action=$it" } ?: "")

    /**
     * use closes the stream even when reading fails.
     */
    private fun get(url: String): String = open(url).use { it.readBytes().toString(Charsets.UTF_8) }

    private fun open(url: String): InputStream {
        // Any failure here, such as a malformed URL or a scheme whose connection is not an
        // HttpURLConnection (the cast fails), becomes the invalid-address message.
        val connection = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                setRequestProperty("User-Agent", "AldeTra")
            }
        } catch (e: Exception) {
            throw XtreamException("Endereço do servidor inválido", e)
        }
        // Reading responseCode is what makes the connection, so unreachable hosts and timeouts
        // surface here as IOException.
        val code = try {
            connection.responseCode
        } catch (e: IOException) {
            throw XtreamException("Servidor inacessível: ${e.message ?: e.javaClass.simpleName}", e)
        }
        // 401 and 403 share their message with a refused login in account. Any other code outside
        // 2xx, e.g. 404, gives "O servidor respondeu HTTP 404".
        if (code == 401 || code == 403) throw XtreamException("Usuário ou senha inválidos")
        if (code !in 200..299) throw XtreamException("O servidor respondeu HTTP $code")
        // The caller owns the returned stream and must close it.
        return connection.inputStream
    }

    /**
     * Form encoding turns "&" into "%26" and a space into "+", so credentials cannot break the
     * query string.
     */
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /** A path segment: form encoding writes a space as "+", which a path reads as a plus. */
    private fun segment(value: String) = enc(value).replace("+", "%20")

    private companion object {
        const val TIMEOUT_MS = 15_000
    }
}

/**
 * optJSONObject returns null for entries that are not objects, and mapNotNull drops them.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** A field as text, or null when it is missing, null or blank (panels send numbers and strings alike). */
private fun JSONObject.optText(name: String): String? =
    if (isNull(name)) null else opt(name)?.toString()?.takeIf { it.isNotBlank() }
