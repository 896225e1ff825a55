/*
 * A serializable body with one required refreshToken string, encoded as a single-field object.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refreshToken: String)
