/*
 * Four serializable meal kinds, each paired with a Chinese display label.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class MealType(val displayName: String) {
    BREAKFAST("早餐"),
    LUNCH("午餐"),
    DINNER("晚餐"),
    SNACK("加餐")
}
