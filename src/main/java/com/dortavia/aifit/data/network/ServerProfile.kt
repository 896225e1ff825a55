/*
 * Serializable record of a user's height, weight, fitness goal and optional daily calorie and
 * macronutrient targets, keyed by its own id and the owning user's id.
 */
package com.dortavia.aifit.data.network

import com.dortavia.aifit.data.models.FitnessGoal
import kotlinx.serialization.Serializable

/**
 * The four daily targets default to null, so decoding accepts input where they are absent.
 */
@Serializable
data class ServerProfile(
    val id: String,
    val userId: String,
    val heightCm: Double,
    val weightKg: Double,
    val goal: FitnessGoal,
    val dailyCalorieTarget: Int? = null,
    val dailyProteinG: Int? = null,
    val dailyCarbG: Int? = null,
    val dailyFatG: Int? = null
)
