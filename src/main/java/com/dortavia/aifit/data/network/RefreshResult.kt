package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

/**
 * Result of a token refresh: the user plus a new access token and refresh token.
 */
@Serializable
data class RefreshResult(
    val user: ServerUser,
    val accessToken: String,
    val refreshToken: String,
)
