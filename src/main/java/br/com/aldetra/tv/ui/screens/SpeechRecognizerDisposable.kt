package br.com.aldetra.tv.ui.screens

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SpeechRecognizerDisposable(
    private val scope: DisposableEffectScope,
    private val speechRecognizer: SpeechRecognizer?
) : DisposableEffectResult {
    /**
     * Each call gets its own runCatching, so destroy still runs if cancel throws; a null
     * recognizer is skipped.
     */
    override fun dispose() {
        runCatching { speechRecognizer?.cancel() }
        runCatching { speechRecognizer?.destroy() }
    }
}
