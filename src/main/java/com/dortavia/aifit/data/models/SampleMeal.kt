/*
 * Holds one serializable meal with its type, dish details, calorie and macronutrient totals,
 * ingredients, and cooking steps, which default to an empty list.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * A decoded record with no id receives a newly generated random UUID.
 */
@Serializable
data class SampleMeal(
    val id: String = UUID.randomUUID().toString(),
    val type: MealType,
    val dishName: String,
    val description: String,
    val calories: Int,
    val proteinG: Double,
    val carbG: Double,
    val fatG: Double,
    val ingredients: List<SampleIngredient>,
    val cookingSteps: List<CookingStep> = emptyList(),
)
