/*
 * Serializable pair of a user id and phone string.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ServerUser(
    val id: String,
    val phone: String
)
