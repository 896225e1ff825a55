/*
 * Lets a DisposableEffect hold shared Job state and cancel whatever Job it holds on dispose; null
 * is skipped.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 组合退出时取消仍在运行的进度 Job。 */
class DisposeProgressJob(private val progressJob: MutableState<Job?>) : DisposableEffectResult {
    override fun dispose() {
        progressJob.value?.cancel()
    }
}
