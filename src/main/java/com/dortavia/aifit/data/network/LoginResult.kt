package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

// === Login ===

@Serializable
data class LoginResult(
    val user: ServerUser,
    val isNewUser: Boolean,
    val accessToken: String,
    val refreshToken: String
)
