package br.com.aldetra.tv.ui.screens

// Rethrows the given throwable unchanged.
private fun <T : Throwable> rethrow(t: Throwable): Nothing = throw t
