package br.com.aldetra.tv.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import br.com.aldetra.tv.ui.components.SectionTitle
import br.com.aldetra.tv.ui.theme.AppColors

/**
 * This text promises that favourites and history survive. Keep it consistent with what the reset
 * actually removes.
 */
internal val resetCustomizationsText: @Composable () -> Unit = {
                        Text(
                            "Nomes, logos, categorias personalizadas e demais ajustes do perfil ser" +
                                "ão removidos. Favoritos e histórico permanecem.",
                        )
            }

internal val resetCustomizationsTitle: @Composable () -> Unit = {
                        Text("Restaurar personalizações?")
}

/**
 * Version, platform and package name are string literals, so they do not follow the build and must
 * be edited by hand on each release.
 */
internal val aboutPanelContent: @Composable ColumnScope.() -> Unit = {
                Text(
                    "v0.1.42-firetv.1",
                    style = MaterialTheme.typography.headlineMedium,
                    color = AppColors.primary,
                )
                Text("Amazon Fire TV / Fire OS", color = AppColors.textPrimary)
                Text(
                    "br.com.aldetra.tv.firetv",
                    color = AppColors.textSecondary,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Cliente Xtream inteligente sem listas, credenciais ou conteúdo incluídos.",
                    color = AppColors.textPrimary,
                )
                Text(
                    "O servidor fornece a lista. O aplicativo organiza a televisão.",
                    color = AppColors.textSecondary,
                )
}

/**
 * Emits two elements in one lazy item. The listed adult keywords are only text and nothing here
 * does the blocking, so keep them matching that logic.
 */
internal val liveCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("TV ao vivo — categorias")
                        Text(
                            "Categorias com nomes adultos (ex.: XXX, Adulto, Pornô, Erótico, +18) " +
                                "são bloqueadas automaticamente na primeira detecção.",
                            color = AppColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
}

internal val seriesCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Séries — categorias")
}

internal val customCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Categorias personalizadas")
}

internal val moviesCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                        SectionTitle("Filmes — categorias")
}

/**
 * It must keep its ColumnScope receiver to be passed as SettingsPanel's content, as
 * tvInterfacePanel does.
 */
internal val tvInterfacePanelContent: @Composable ColumnScope.() -> Unit = {
                    Text(
                        "Tema escuro de alto contraste",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        "Foco branco, textos claros, superfícies elevadas" +
                            " e tipografia dimensionada para leitura à distância.",
                        color = AppColors.textSecondary,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Layouts responsivos para 720p, 1080p e 4K, com áreas seguras de overscan.",
                        color = AppColors.textSecondary,
                    )
}

internal val serverCategoriesSectionHeader: @Composable LazyItemScope.() -> Unit = {
                SectionTitle("Categorias do servidor")
}

/**
 * Passes the shared content lambda rather than an inline one, so the same instance is reused on
 * every composition.
 */
internal val tvInterfacePanel: @Composable LazyItemScope.() -> Unit = {
                SettingsPanel("Interface para TV", content = tvInterfacePanelContent)
}

/**
 * Warning colour marks a precondition: a PIN must be set before blocks are enabled. This lambda
 * only shows the message.
 */
internal val pinRequiredWarning: @Composable LazyItemScope.() -> Unit = {
                        Text(
                            "Defina um PIN antes de ativar bloqueios.",
                            color = AppColors.warning,
                        )
}

/**
 * Same pattern as tvInterfacePanel, with aboutPanelContent as the body.
 */
internal val aboutPanel: @Composable LazyItemScope.() -> Unit = {
                SettingsPanel("AldeTra", content = aboutPanelContent)
}
