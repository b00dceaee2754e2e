/*
 * Supplies a key function that returns null for any item given.
 */
package br.com.aldetra.tv.ui.screens

private val CategoryDefaultKey: (Any?) -> Nothing? = { null }
