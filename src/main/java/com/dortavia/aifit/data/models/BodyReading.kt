package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

/** 身体数据快照 */
@Serializable
data class BodyReading(val weightKg: Double, val bodyFatPct: Double? = null)
