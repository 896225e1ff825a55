/*
 * Holds one serializable indicator reading, keeping value, unit and reference range as plain
 * strings beside a severity grade.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
data class HealthIndicator(
    val name: String,
    val value: String,
    val unit: String,
    val referenceRange: String,
    val severity: IndicatorSeverity
)
