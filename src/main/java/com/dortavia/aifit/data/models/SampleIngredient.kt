/*
 * Serializable record pairing an ingredient name with a numeric quantity and unit.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as field keys.
 */
@Serializable
data class SampleIngredient(
    val name: String,
    val quantity: Double,
    val unit: String,
)
