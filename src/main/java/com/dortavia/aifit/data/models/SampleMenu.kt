package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

// MARK: - Sample Menu
@Serializable
data class SampleMenu(
    val id: String,
    val totalCalories: Int,
    val totalProteinG: Int,
    val totalCarbG: Int,
    val totalFatG: Int,
    val meals: List<SampleMeal>,
    val isLocalSample: Boolean,
    val parentMenuId: String? = null
)
