/*
 * Lists the catalog side panel states, with NONE meaning no panel is open.
 */
package br.com.aldetra.tv.ui.screens

internal enum class CatalogSidePanel {
    NONE,
    LETTERS,
    CATEGORIES,
    ;
}
