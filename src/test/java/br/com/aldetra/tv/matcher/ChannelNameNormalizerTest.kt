/*
 * Checks that parse splits a raw stream name into a display name, a compact lower-case key,
 * country, region, resolution class and codec. A name with no quality or codec marks gets HD and
 * H264.
 */
package br.com.aldetra.tv.matcher

import org.junit.Assert.assertEquals
import org.junit.Test

class ChannelNameNormalizerTest {
    private val normalizer = ChannelNameNormalizer()

    @Test
    fun qualityRegionAndCodecMarksComeOffTheName() {
        assertEquals(ParsedStreamName("Globo", "globo", "BR", "SP", "FHD", "H264"), normalizer.parse("BR: Globo SP FHD"))
        // The bracket or colon prefix gives the country, "4K" maps to UHD4K and "H.265" to HEVC. A
        // flag emoji leaves the country empty.
        assertEquals(ParsedStreamName("SBT", "sbt", "BR", null, "UHD4K", "HEVC"), normalizer.parse("[BR] | SBT 4K H.265"))
        assertEquals(ParsedStreamName("Record TV", "recordtv", "", "RJ", "FHD", "H264"), normalizer.parse("🇧🇷 Record TV RJ Full HD (fora do ar)"))
        // Lower-case words that look like a UF are part of the name; a lone UF is a name.
        assertEquals(ParsedStreamName("Amazon Sat", "amazonsat", "", null, "HD", "H264"), normalizer.parse("Amazon Sat"))
        assertEquals("SP", normalizer.parse("SP").baseName)
        assertEquals("sportv2", normalizer.parse("SporTV 2 HD").canonicalKey)
        assertEquals("telecineplus", normalizer.key("Telecine+"))
        assertEquals("SD", normalizer.parse("CNN Brasil 480p").resolutionClass)
    }
}
