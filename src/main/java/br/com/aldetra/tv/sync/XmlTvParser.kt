/*
 * Reads an XMLTV document in one forward pass with the Android pull parser. It turns its channel
 * and programme elements into database entities tagged with the given server id. parse walks the
 * events; at each channel or programme start tag it reads the attributes first, then hands the
 * parser to children. children consumes that element's subtree and gathers the text of a few known
 * child elements. Programme times go through parseTime, which turns the XMLTV timestamp into UTC
 * epoch milliseconds.
 */
package br.com.aldetra.tv.sync

import android.util.Xml
import br.com.aldetra.tv.database.EpgChannelEntity
import br.com.aldetra.tv.database.EpgProgramEntity
import java.io.InputStream
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.xmlpull.v1.XmlPullParser

/** An XMLTV guide: its channel ids and its programmes. */
data class XmlTvGuide(val channels: List<EpgChannelEntity>, val programs: List<EpgProgramEntity>)

class XmlTvParser {
    fun parse(input: InputStream, serverId: String): XmlTvGuide {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, null)
        val channels = mutableListOf<EpgChannelEntity>()
        val programs = mutableListOf<EpgProgramEntity>()
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "channel" -> {
                    // A channel without an id is skipped before children runs, so its subtree
                    // stays for the outer loop, where its child tags match neither case.
                    val id = parser.getAttributeValue(null, "id") ?: continue
                    val texts = children(parser)
                    channels += EpgChannelEntity(serverId, id, texts["display-name"] ?: id)
                }
                "programme" -> {
                    val channel = parser.getAttributeValue(null, "channel")
                    // Attributes must be read here, before children, because children moves the
                    // parser past this start tag.
                    val start = parser.getAttributeValue(null, "start")?.let(::parseTime)
                    val stop = parser.getAttributeValue(null, "stop")?.let(::parseTime)
                    val texts = children(parser)
                    // A programme with no channel or no parseable start is dropped, but its
                    // subtree has already been consumed.
                    if (channel != null && start != null) {
                        // A missing or unparseable stop ends the programme one hour after start: a
                        // start of 1_700_000_000_000 gives an end of 1_700_003_600_000.
                        programs += EpgProgramEntity(
                            serverId = serverId, epgChannelId = channel, startUtcMillis = start,
                            endUtcMillis = stop ?: (start + DEFAULT_LENGTH_MS), title = texts["title"].orEmpty(),
                            description = texts["desc"].orEmpty(),
                        )
                    }
                }
            }
        }
        return XmlTvGuide(channels, programs)
    }

    /** The text of each direct child element (the first of each name), reading up to the end of the current element. */
    private fun children(parser: XmlPullParser): Map<String, String> {
        val texts = mutableMapOf<String, String>()
        val depth = parser.depth
        // Stops at the END_TAG at the starting depth, which closes the element whose start tag was
        // current; elements nested deeper than one level are passed over.
        while (!(parser.next() == XmlPullParser.END_TAG && parser.depth == depth)) {
            if (parser.eventType == XmlPullParser.START_TAG && parser.depth == depth + 1 && parser.name in TEXT_ELEMENTS) {
                val name = parser.name
                // nextText leaves the parser on the child's END_TAG at depth + 1, so the loop goes
                // on; a repeated name keeps its first text.
                texts.putIfAbsent(name, parser.nextText().trim())
            }
        }
        return texts
    }

    companion object {
        /**
         * One hour, used when a programme has no stop time.
         */
        private const val DEFAULT_LENGTH_MS = 3_600_000L
        /**
         * Only these child element names are collected by children.
         */
        private val TEXT_ELEMENTS = setOf("display-name", "title", "desc")
        private val LOCAL = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

        /** XMLTV time "yyyyMMddHHmmss +hhmm" (offset optional, UTC without it) as UTC epoch milliseconds. */
        fun parseTime(value: String): Long? {
            // The offset may follow with or without spaces, and anything after it is ignored; a
            // value that does not start with 14 digits gives null.
            val match = Regex("""^(\d{14})\s*([+-]\d{4})?""").find(value.trim()) ?: return null
            val local = LocalDateTime.parse(match.groupValues[1], LOCAL)
            // The sign applies to both parts: "-0330" gives hours -3 and minutes -30, which
            // ofHoursMinutes needs to share a sign, and "+0200" makes the local time two hours
            // ahead of UTC.
            val offset = match.groupValues[2].takeIf { it.isNotEmpty() }
                ?.let { ZoneOffset.ofHoursMinutes(it.substring(0, 3).toInt(), (if (it[0] == '-') -1 else 1) * it.substring(3).toInt()) }
                ?: ZoneOffset.UTC
            return local.toInstant(offset).toEpochMilli()
        }
    }
}
