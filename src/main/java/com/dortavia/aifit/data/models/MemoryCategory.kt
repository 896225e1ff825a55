package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

/**
 * The lowercase constant names are the serialized values, and renaming one breaks decoding of
 * stored memories.
 */
@Serializable
enum class MemoryCategory(val displayName: String) {
    /** 口味偏好 */
    taste("口味"),
    /** 忌口过敏 */
    allergy("忌口"),
    /** 厨具局限 */
    tools("厨具"),
    /** 常备食材 */
    pantry("常备"),
    /** 饮食节奏 */
    rhythm("节奏"),
    /** 健康状况 */
    health("健康"),
    /** 目标 */
    goal("目标")
}
