/*
 * Serializable food entry with its amount, kcal and macronutrient grams, plus optional name
 * candidates.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class FoodItemWire(
    val name: String,
    val amountG: Double,
    val amountDisplay: String,
    val kcal: Int,
    val proteinG: Double,
    val carbG: Double,
    val fatG: Double,
    val cookState: String? = null,
    val nameCandidates: List<FoodCandidateWire>? = null,
    val emoji: String? = null,
)
