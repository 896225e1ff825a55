/*
 * Serializable value for one food entry: name, grams, display text, calories, macronutrients and
 * optional extras.
 */
package com.dortavia.aifit.data.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Omitting id when constructing or decoding assigns a new random UUID string, so otherwise
 * identical entries get distinct ids.
 */
@Serializable
data class FoodItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val amountG: Double,
    val amountDisplay: String,
    val kcal: Int,
    val proteinG: Double,
    val carbG: Double,
    val fatG: Double,
    val cookState: String? = null,
    val nameCandidates: List<FoodCandidate>? = null,
    val emoji: String? = null
)
