package br.com.aldetra.tv.core

/** Preferred stream quality; stored by name in the settings and in channel overrides. */
enum class QualityPreference(val label: String) {
    AUTO("Automático"),
    UHD4K("4K"),
    FHD("Full HD"),
    HD("HD"),
    SD("SD"),
}

/** Preferred video codec of a channel's variants. */
enum class CodecPreference { AUTO, H264, HEVC }

/** What the player is playing; only non-live items keep a resume point. */
enum class PlaybackType { LIVE, VOD, EPISODE }

object BrazilianStates {
    val codes: List<String> = listOf(
        "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS", "MG", "PA",
        "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC", "SP", "SE", "TO",
    )
}
