/*
 * A serializable cooking step that pairs a short title with its detail text.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CookingStep(
    val title: String,
    val detail: String
)
