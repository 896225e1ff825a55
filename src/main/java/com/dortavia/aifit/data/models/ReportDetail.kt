package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

/**
 * 体检报告详情：指标、饮食与运动建议及免责声明。
 */
@Serializable
data class ReportDetail(
    val indicators: List<HealthIndicator>,
    val dietaryAvoid: List<String>,
    val dietaryEncourage: List<String>,
    val exerciseAvoid: List<String>,
    val exerciseEncourage: List<String>,
    val disclaimer: String,
)
