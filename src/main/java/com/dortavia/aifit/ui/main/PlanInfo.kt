/*
 * Pairs a subscription plan with the texts a paywall card shows, including an optional badge.
 */
package com.dortavia.aifit.ui.main

import com.dortavia.aifit.data.models.SubscriptionPlan

internal data class PlanInfo(
    val plan: SubscriptionPlan,
    val title: String,
    val priceText: String,
    val subtitle: String,
    val badge: String?,
    val cta: String,
)
