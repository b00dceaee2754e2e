package br.com.aldetra.tv.ui.screens

import android.content.Context
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.compose.runtime.MutableState
import br.com.aldetra.tv.ui.AppViewModel

/**
 * Mirrors recognizer state into voiceListening and sends the top hypothesis to acceptVoiceResult.
 */
internal class VoiceRecognitionListener(
    private val voiceListening: MutableState<Boolean>,
    private val context: Context,
    private val vm: AppViewModel,
    private val query: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
        // Set again at speech start so the flag stays true whichever of these two callbacks fires.
        voiceListening.value = true
    }

    override fun onBeginningOfSpeech() {
        voiceListening.value = true
    }

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() {
        voiceListening.value = false
    }

    override fun onError(error: Int) {
        // Cleared before the toast so the listening indicator stops on every error code.
        voiceListening.value = false
        val msg = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH -> "Não entendi. Tente falar novamente."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Permissão de microfone não concedida."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Nenhuma fala detectada."
            else -> "Não foi possível concluir a busca por voz."
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    override fun onResults(result: Bundle?) {
        voiceListening.value = false
        // Passes null when the bundle or its result list is missing or empty; acceptVoiceResult
        // must accept null.
        acceptVoiceResult(vm, query, result?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
    }

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
