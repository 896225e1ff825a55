/*
 * Serializable preference with category, content and avoid keywords, all three required when
 * decoding.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PreferenceWire(
    val category: String,
    val content: String,
    val avoidKeywords: List<String>
)
