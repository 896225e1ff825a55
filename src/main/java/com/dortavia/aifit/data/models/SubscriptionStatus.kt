/*
 * Serializable states a subscription can be in, from trial and active through cancellation or
 * expiry.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class SubscriptionStatus { TRIAL, ACTIVE, CANCELLED, EXPIRED }
