package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import br.com.aldetra.tv.ui.components.SectionTitle

/**
 * These four section titles differ only in their SectionTitle text, which is hard-coded Portuguese
 * rather than a string resource.
 */
internal val tvSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("TV")
}

internal val seriesSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Séries")
}

internal val moviesSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Filmes")
}

internal val programmeSectionTitle: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Programação")
}
