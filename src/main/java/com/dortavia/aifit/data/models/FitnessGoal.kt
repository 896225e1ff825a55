/*
 * Defines three serializable fitness goals, each mapped by a when expression to a display label,
 * subtitle and image name.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class FitnessGoal {
    LOSE_FAT,
    GAIN_MUSCLE,
    MAINTAIN,
    /**
     * The semicolon ends the constants; each when has no else branch, so any new goal must be
     * added to all three.
     */
    ;

    val displayName: String
        get() = when (this) {
            LOSE_FAT -> "减脂"
            GAIN_MUSCLE -> "增肌"
            MAINTAIN -> "维持"
        }

    val subtitle: String
        get() = when (this) {
            LOSE_FAT -> "减少脂肪，保留肌肉"
            GAIN_MUSCLE -> "增加肌肉，提升力量"
            MAINTAIN -> "保持当前身材"
        }

    val imageName: String
        get() = when (this) {
            LOSE_FAT -> "goal_lose_fat"
            GAIN_MUSCLE -> "goal_gain_muscle"
            MAINTAIN -> "goal_maintain"
        }
}
