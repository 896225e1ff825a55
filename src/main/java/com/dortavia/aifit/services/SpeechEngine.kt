/*
 * Wraps the Android system SpeechRecognizer for Chinese dictation. It reports partial and final
 * text through callbacks and exposes a normalized audio level as a StateFlow. The recognizer is
 * created once. When recognition is unavailable it is null, and every control call does nothing.
 * start stores the callbacks that the shared listener invokes, and a later start replaces them.
 * The audio level is reset to 0 on error, final results, stop and cancel.
 */
package com.dortavia.aifit.services

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Android 系统自带语音识别引擎封装。
 *
 * 设计：
 *  - 使用系统 SpeechRecognizer。
 *  - 支持实时语音转写文字（partial results）。
 *  - 监听音频振幅（rmsdB），归一后对外暴露。
 *  - 中文识别（zh-CN）。
 */
class SpeechEngine(context: Context) {

    /**
     * isAvailable reports this null check.
     */
    private val recognizer: SpeechRecognizer? =
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            SpeechRecognizer.createSpeechRecognizer(context)
        } else null

    // 实时振幅（0.0..1.0）
    private val _audioLevel = MutableStateFlow(0f)
    val audioLevel: StateFlow<Float> = _audioLevel.asStateFlow()

    private var onDone: ((String) -> Unit)? = null
    private var onPartial: ((String) -> Unit)? = null
    private var onError: ((Int) -> Unit)? = null

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit

        // For example, rmsdB 4 gives (4+2)/12 = 0.5, while -5 clamps to 0 and 12 clamps to 1.
        override fun onRmsChanged(rmsdB: Float) {
            // rmsdB 一般范围 [-2, 10]，归一到 0..1
            _audioLevel.value = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)
        }

        override fun onError(error: Int) {
            _audioLevel.value = 0f
            onError?.invoke(error)
        }

        override fun onResults(results: Bundle?) {
            _audioLevel.value = 0f
            // Only the first candidate is used. A missing list means onDone is not called.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            text?.let { onDone?.invoke(it) }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            // Partial results leave the audio level untouched.
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            text?.let { onPartial?.invoke(it) }
        }
    }

    fun isAvailable(): Boolean = recognizer != null

    fun start(
        onPartial: (String) -> Unit,
        onDone: (String) -> Unit = {},
        onError: (Int) -> Unit = {},
    ) {
        // When unavailable, this returns without calling onError, so callers should check
        // isAvailable first.
        val rec = recognizer ?: return
        this.onPartial = onPartial
        this.onDone = onDone
        this.onError = onError
        // The listener is reattached on every start before listening begins.
        rec.setRecognitionListener(listener)
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.dortavia.aifit")
        }
        rec.startListening(intent)
    }

    fun stop() {
        recognizer?.stopListening()
        _audioLevel.value = 0f
    }

    fun cancel() {
        recognizer?.cancel()
        _audioLevel.value = 0f
    }

    /**
     * This releases the system recognizer. The audio level and the stored callbacks are left as
     * they are.
     */
    fun destroy() {
        recognizer?.destroy()
    }
}
