/*
 * Serializable set of subscription plan lengths, each mapped to a fixed Chinese display label.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionPlan {
    TRIAL, MONTHLY, QUARTERLY, YEARLY;

    val displayName: String get() = when (this) {
        TRIAL -> "体验"
        MONTHLY -> "月度"
        QUARTERLY -> "季度"
        YEARLY -> "年度"
    }
}
