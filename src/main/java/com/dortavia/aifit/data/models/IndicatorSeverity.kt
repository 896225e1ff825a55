/*
 * Grades an indicator in four serializable levels, each mapped to a fixed display label.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class IndicatorSeverity {
    normal,
    low,
    high,
    critical;

    val displayName: String
        get() = when (this) {
            normal -> "\u6B63\u5E38"
            low -> "\u504F\u4F4E"
            high -> "\u504F\u9AD8"
            critical -> "\u4E25\u91CD\u5F02\u5E38"
        }

    /**
     * True for low, high and critical, so only normal counts as not abnormal.
     */
    val isAbnormal: Boolean
        get() = this != normal
}
