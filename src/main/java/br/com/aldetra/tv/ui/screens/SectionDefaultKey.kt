package br.com.aldetra.tv.ui.screens

/**
 * Ignores its argument and yields null for every item.
 */
private val SectionDefaultKey: (Any?) -> Nothing? = { null }
