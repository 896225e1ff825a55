/*
 * Runs a paywall subscription request and drives the caller's Compose state for the in-progress
 * flag and the error text around the network call.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.runtime.MutableState

import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.data.network.ApiError
import com.dortavia.aifit.ui.AppViewModel

internal suspend fun subscribeFromPaywall(
    token: String,
    info: PlanInfo,
    app: AppViewModel,
    onDismiss: () -> Unit,
    subscribing: MutableState<Boolean>,
    error: MutableState<String>,
) {
    subscribing.value = true
    error.value = ""
    try {
        ApiClient.subscribe(token = token, plan = info.plan)
        // Membership is refreshed before dismissing, so the sheet closes only once the new plan is
        // loaded; any throw skips both steps.
        app.refreshMembership()
        onDismiss()
    } catch (t: Throwable) {
        error.value = (t as? ApiError)?.message ?: t.message ?: "开通失败"
    } finally {
        subscribing.value = false
    }
}
