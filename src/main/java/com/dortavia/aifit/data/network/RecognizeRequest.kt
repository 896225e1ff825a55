/*
 * Serializable request body carrying an image or text to recognize, plus optional user height,
 * weight, goal and daily calorie target.
 */
package com.dortavia.aifit.data.network

import com.dortavia.aifit.data.models.FitnessGoal
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so RecognizeRequest() with no arguments is valid: timeoutSeconds
 * becomes 60 and the rest null.
 */
@Serializable
data class RecognizeRequest(
    val timeoutSeconds: Int = 60,
    val imageBase64: String? = null,
    val text: String? = null,
    val source: String? = null,
    /** 当前用户身高（cm） */
    val heightCm: Double? = null,
    /** 当前用户体重（kg） */
    val weightKg: Double? = null,
    /** 用户的健身目标 */
    val goal: FitnessGoal? = null,
    /** 用户每日热量目标（kcal） */
    val dailyCalorieTarget: Int? = null,
)
