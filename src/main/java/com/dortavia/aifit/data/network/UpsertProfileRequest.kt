/*
 * Serializable request body holding height in centimetres, weight in kilograms and a FitnessGoal.
 */
package com.dortavia.aifit.data.network

import com.dortavia.aifit.data.models.FitnessGoal
import kotlinx.serialization.Serializable

@Serializable
data class UpsertProfileRequest(
    val heightCm: Double,
    val weightKg: Double,
    val goal: FitnessGoal
)
