/*
 * Serializable pair of a food name and an integer confidence value.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
data class FoodCandidate(
    val name: String,
    val confidence: Int
)
