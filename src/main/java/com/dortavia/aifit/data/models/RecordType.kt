/*
 * Defines the serializable kinds of record entry and gives each a display label and an emoji icon;
 * only food icons vary, depending on the optional meal type.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

/**
 * 记录条目的类型。
 */
@Serializable
enum class RecordType {
    /**
     * With no SerialName given, these lowercase constant names are the serialized values.
     */
    food,
    exercise,
    body,
    report;

    /** 中文显示名。 */
    val displayName: String
        get() = when (this) {
            food -> "饮食"
            exercise -> "运动"
            body -> "体重"
            report -> "报告"
        }

    /** Emoji 图标；饮食类按餐次区分。 */
    fun icon(mealType: MealType? = null): String = when (this) {
        food -> when (mealType) {
            MealType.BREAKFAST -> "🍳"
            MealType.LUNCH -> "🍽"
            MealType.DINNER -> "🥗"
            MealType.SNACK -> "🍎"
            // A missing meal type gets the same icon as LUNCH.
            null -> "🍽"
        }
        exercise -> "💪"
        body -> "⚖️"
        report -> "📋"
    }
}
