/*
 * Serializable candidate food name paired with an integer confidence score.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FoodCandidateWire(
    val name: String,
    val confidence: Int,
)
