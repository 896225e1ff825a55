/*
 * Holds a decoded recognition result: a required type string, with every other field defaulting to
 * null so the input may leave it out.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RecognizeResponse(
    val type: String,
    val mealType: String? = null,
    val foodItems: List<FoodItemWire>? = null,
    val exerciseItems: List<ExerciseItemWire>? = null,
    val bodyReading: BodyReadingWire? = null,
    val report: ReportWire? = null,
    val preferences: List<PreferenceWire>? = null,
)
