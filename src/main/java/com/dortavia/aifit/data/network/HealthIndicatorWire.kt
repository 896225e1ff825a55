/*
 * Carries one serializable health indicator; value, reference range and severity stay plain
 * strings, with nothing parsed here.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class HealthIndicatorWire(
    val name: String,
    val value: String,
    val unit: String,
    val referenceRange: String,
    val severity: String,
)
