/*
 * Serializable value holding height, weight, goal, and daily calorie, protein, carb and fat
 * targets.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
data class LocalProfile(
    val heightCm: Double,
    val weightKg: Double,
    val goal: FitnessGoal,
    val dailyCalorieTarget: Int,
    val dailyProteinG: Int,
    val dailyCarbG: Int,
    val dailyFatG: Int
)
