/*
 * Serializable request body with a single plan field, sent as a string.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SubscribeRequest(
    val plan: String
)
