package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

/** 体重/体脂读数。体脂未录入时 bodyFatPct=null。 */
@Serializable
data class BodyReadingWire(
    val weightKg: Double,
    val bodyFatPct: Double? = null,
)
