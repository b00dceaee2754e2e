/*
 * Checks that the XMLTV parser reads channel ids and turns programme times, with or without a zone
 * offset, into UTC milliseconds. Elements it does not use, such as credits and icon, do not
 * disturb the title and description.
 */
package br.com.aldetra.tv.sync

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XmlTvParserTest {
    @Test
    fun timesWithOffsetsBecomeUtcMillis() {
        val xml = """<?xml version="1.0"?><tv>
            <channel id="a.br"><display-name>A</display-name><icon src="x"/></channel>
            <programme start="20250101120000 -0300" stop="20250101130000 -0300" channel="a.br">
              <title>Jornal</title><credits><actor>X</actor></credits><desc>Notícias</desc></programme>
            <programme start="20250101150000 +0130" channel="a.br"><title>Sem fim</title></programme>
            <programme start="20250101150000" stop="20250101160000" channel="a.br"><title>UTC</title></programme>
        </tv>"""
        val guide = XmlTvParser().parse(xml.byteInputStream(), "s1")
        assertEquals(listOf("a.br"), guide.channels.map { it.epgChannelId })
        val (first, second, third) = guide.programs
        // 12:00 at -03:00 is 15:00 UTC.
        assertEquals(1735743600000L, first.startUtcMillis) // 2025-01-01T15:00Z
        assertEquals(1735747200000L, first.endUtcMillis)
        assertEquals("Jornal" to "Notícias", first.title to first.description)
        // 15:00 at +01:30 is 13:30 UTC.
        assertEquals(1735738200000L, second.startUtcMillis) // 2025-01-01T13:30Z
        // A programme with no stop ends one hour after its start.
        assertEquals(second.startUtcMillis + 3_600_000L, second.endUtcMillis)
        // A time with no offset is read as UTC, so 15:00 equals the first programme's converted
        // start.
        assertEquals(1735743600000L, third.startUtcMillis)
    }
}
