package br.com.aldetra.tv.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.core.content.ContextCompat
import br.com.aldetra.tv.database.CategoryCustomizationEntity
import br.com.aldetra.tv.database.ChannelCustomizationEntity
import br.com.aldetra.tv.ui.AppViewModel
import java.util.Locale

private fun readSearchText(state: MutableState<String>): String = state.value

private fun readListening(state: MutableState<Boolean>): Boolean = state.value

internal fun setListening(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPendingFocus(state: MutableState<Boolean>): Boolean = state.value

internal fun setPendingFocus(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun acceptVoiceResult(
    model: AppViewModel,
    query: MutableState<String>,
    spoken: String?,
) {
    // Blank or missing speech leaves the current query and results untouched.
    val text = spoken?.trim().orEmpty()
    if (text.isNotBlank()) {
        setSearchText(query, text)
        model.search(text)
    }
}

internal fun onVoiceResult(
    listening: MutableState<Boolean>,
    model: AppViewModel,
    query: MutableState<String>,
    result: ActivityResult,
) {
    // The flag is cleared for every result, including a cancel, so the UI never stays stuck
    // listening.
    setListening(listening, false)
    if (result.resultCode == Activity.RESULT_OK) {
        // Only the first, most likely, hypothesis is used, out of at most three.
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        acceptVoiceResult(model, query, spoken)
    }
}

internal fun DisposableEffectScope.createRecognizerEffect(
    recognizer: SpeechRecognizer?,
    listening: MutableState<Boolean>,
    context: Context,
    model: AppViewModel,
    query: MutableState<String>,
): DisposableEffectResult {
    recognizer?.setRecognitionListener(
        RecognitionCallback(
            listenerState = listening,
            context = context,
            model = model,
            queryState = query,
        ),
    )
    // The recognizer is destroyed when the effect leaves, so a new effect must be given a new
    // instance.
    return onDispose {
        recognizer?.destroy()
    }
}

internal class RecognitionCallback(
    private val listenerState: MutableState<Boolean>,
    private val context: Context,
    private val model: AppViewModel,
    private val queryState: MutableState<String>,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) = Unit
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() {
        setListening(listenerState, false)
    }

    override fun onError(error: Int) {
        setListening(listenerState, false)
        val message = when (error) {
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
            -> "Sem conexão com os servidores de voz."
            // ERROR_CLIENT is shown with the same microphone-permission message as a denied
            // permission.
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
            SpeechRecognizer.ERROR_CLIENT,
            -> "Permita o acesso ao microfone para usar a busca por voz."
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Não consegui ouvir. Tente falar mais perto do controle."
            else -> "Não foi possível reconhecer a voz."
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    override fun onResults(results: Bundle?) {
        setListening(listenerState, false)
        val spoken = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        acceptVoiceResult(model, queryState, spoken)
    }

    override fun onPartialResults(partialResults: Bundle?) {
        val partial = partialResults
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        // Partial text updates only the field and does not search. The search runs on the final
        // result in onResults.
        if (!partial.isNullOrBlank()) {
            setSearchText(queryState, partial)
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}

/**
 * Both voice paths build their request here: the activity launcher and the in-process
 * SpeechRecognizer. The prompt only shows in the launched dialog.
 */
private fun recognitionIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
    putExtra(RecognizerIntent.EXTRA_PROMPT, "O que você quer assistir?")
    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
    // Partial results are switched off for this request, so onPartialResults fires only if the
    // recognizer sends them anyway.
    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
}

internal fun startVoiceLauncher(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    listening: MutableState<Boolean>,
    context: Context,
) {
    // The flag is set before launch, so it is already true if the result comes back at once. A
    // launch failure, such as no activity for the intent, resets it and shows a toast.
    val started = runCatching {
        setListening(listening, true)
        launcher.launch(recognitionIntent())
    }
    started.onFailure {
        setListening(listening, false)
        Toast.makeText(context, "Busca por voz não disponível neste dispositivo.", Toast.LENGTH_LONG).show()
    }
}

internal fun startVoiceRecognizer(
    recognizer: SpeechRecognizer?,
    onFallback: () -> Unit,
    listening: MutableState<Boolean>,
) {
    if (recognizer == null) {
        onFallback()
    } else {
        // startListening can throw. Any failure clears the listening flag and falls back to the
        // activity launcher, so the user still gets voice search.
        val started = runCatching {
            setListening(listening, true)
            recognizer.startListening(recognitionIntent())
        }
        started.onFailure {
            setListening(listening, false)
            onFallback()
        }
    }
}

internal fun onPermissionResult(
    startVoice: () -> Unit,
    context: Context,
    granted: Boolean,
) {
    if (granted) startVoice()
    else Toast.makeText(context, "Permita o acesso ao microfone para usar a busca por voz.", Toast.LENGTH_LONG).show()
}

private fun requestVoice(
    recognizer: SpeechRecognizer?,
    startVoice: () -> Unit,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // With no in-process recognizer, the system activity records the audio, so RECORD_AUDIO is
    // requested only when a recognizer will listen in this process.
    val canStart = recognizer == null ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    if (canStart) startVoice()
    else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
}

internal fun isChannelHidden(it: ChannelCustomizationEntity): Boolean = it.hidden

internal fun channelLogicalId(it: ChannelCustomizationEntity): String = it.logicalChannelId

internal fun isCategoryHidden(it: CategoryCustomizationEntity): Boolean = it.hidden

internal fun categoryIdOf(it: CategoryCustomizationEntity): String = it.categoryId

internal fun clearSearchAndFocus(
    pendingSearchFocusState: MutableState<Boolean>,
    focusRequester: FocusRequester,
) {
    setPendingFocus(pendingSearchFocusState, false)
    // requestFocus may throw if the requester is not attached yet. The pending flag is still
    // cleared first, so the focus request is tried only once.
    runCatching { focusRequester.requestFocus() }
}
