package br.com.aldetra.tv.matcher

import br.com.aldetra.tv.core.BrazilianStates
import java.text.Normalizer
import java.util.Locale

/**
 * What a stream name says: the channel's base name and key, and the variant's region, resolution
 * class and codec, e.g. "BR: Globo SP FHD HEVC" → Globo / "globo", SP, FHD, HEVC, prefix "BR".
 */
data class ParsedStreamName(
    val baseName: String,
    val canonicalKey: String,
    val countryPrefix: String,
    val region: String?,
    val resolutionClass: String,
    val codec: String,
)

class ChannelNameNormalizer {
    fun parse(raw: String): ParsedStreamName {
        var name = raw.replace(FLAGS, " ").replace(STATUS_MARKS, " ")
        var prefix = ""
        PREFIX.find(name)?.let { match ->
            prefix = match.groupValues[1].uppercase(Locale.ROOT)
            name = name.substring(match.range.last + 1)
        }
        var resolution: String? = null
        var codec = "H264"
        var region: String? = null
        val kept = mutableListOf<String>()
        for (token in name.split(SEPARATORS).filter { it.isNotBlank() }) {
            val upper = token.uppercase(Locale.ROOT).trim('(', ')', '[', ']')
            when {
                upper in UHD -> resolution = resolution ?: "UHD4K"
                upper in FHD -> resolution = resolution ?: "FHD"
                upper in HD -> resolution = resolution ?: "HD"
                upper in SD -> resolution = resolution ?: "SD"
                upper in HEVC -> codec = "HEVC"
                upper in H264 -> codec = "H264"
                // A UF counts only as written in capitals after the name, so "Globo SP" is São Paulo's
                // affiliate while "Sport" or "Amazon Sat" keep their words.
                kept.isNotEmpty() && token.trim('(', ')', '[', ']') == upper && upper in BrazilianStates.codes -> region = region ?: upper
                else -> kept += token
            }
        }
        // "Full HD" is two tokens.
        if (kept.lastOrNull()?.equals("full", ignoreCase = true) == true && resolution == "HD") {
            kept.removeAt(kept.lastIndex); resolution = "FHD"
        }
        val base = kept.joinToString(" ").trim(' ', '-', '|', ':').ifBlank { raw.trim() }
        return ParsedStreamName(base, key(base), prefix, region, resolution ?: "HD", codec)
    }

    /** Lower case, no accents, letters and digits only, "+" spelt "plus": "SporTV 2" → "sportv2". */
    fun key(name: String): String =
        Normalizer.normalize(name, Normalizer.Form.NFD).replace(MARKS, "").lowercase(Locale.ROOT)
            .replace("+", "plus").replace(NON_ALNUM, "")

    private companion object {
        val FLAGS = Regex("[\\x{1F1E6}-\\x{1F1FF}]")
        val STATUS_MARKS = Regex("(?i)\\((fora do ar|off|offline|backup|alt)\\)|\\[(alt|backup)]|\\*")
        val PREFIX = Regex("^\\s*\\[?([A-Za-z]{2,3})]?\\s*[:|]\\s*")
        val SEPARATORS = Regex("[\\s|]+")
        val MARKS = Regex("\\p{M}+")
        val NON_ALNUM = Regex("[^a-z0-9]")
        val UHD = setOf("4K", "UHD", "2160P")
        val FHD = setOf("FHD", "1080P", "1080", "FULLHD")
        val HD = setOf("HD", "720P", "720")
        val SD = setOf("SD", "480P", "576P")
        val HEVC = setOf("HEVC", "H265", "H.265", "X265")
        val H264 = setOf("H264", "H.264", "X264", "AVC")
    }
}
