package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

/**
 * Report content as sent over the wire: a summary, health indicators and diet/exercise advice.
 */
@Serializable
data class ReportWire(
    val summary: String,
    val indicators: List<HealthIndicatorWire>,
    val dietaryAvoid: List<String>,
    val dietaryEncourage: List<String>,
    val exerciseAvoid: List<String>,
    val exerciseEncourage: List<String>,
)
