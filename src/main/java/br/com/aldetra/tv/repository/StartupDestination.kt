/*
 * Choices of where the app opens at startup, persisted by their names.
 */
package br.com.aldetra.tv.repository

enum class StartupDestination { HOME, LIVE, LAST_CHANNEL }
