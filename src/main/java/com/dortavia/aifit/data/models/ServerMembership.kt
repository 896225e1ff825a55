/*
 * Serializable server record of one user's subscription, holding plan, status, prices in integer
 * cents and timestamps as strings.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

/**
 * Renewal plan and renewal price default to null, so decoding accepts input that lacks them.
 */
@Serializable
data class ServerMembership(
    val id: String,
    val userId: String,
    val plan: SubscriptionPlan,
    val status: SubscriptionStatus,
    val priceCents: Int,
    val startedAt: String,
    val expiresAt: String,
    val autoRenew: Boolean,
    val renewalPlan: SubscriptionPlan? = null,
    val renewalPriceCents: Int? = null,
)
