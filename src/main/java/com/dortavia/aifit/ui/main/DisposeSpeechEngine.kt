/*
 * Returned from a DisposableEffect so that disposing the effect calls destroy on the held engine.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.runtime.DisposableEffectResult

import com.dortavia.aifit.services.SpeechEngine

/** 组合退出时销毁 SpeechEngine。 */
class DisposeSpeechEngine(private val speech: SpeechEngine) : DisposableEffectResult {
    override fun dispose() {
        speech.destroy()
    }
}
