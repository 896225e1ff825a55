/*
 * Serializable pair of phone and code strings; this class puts no checks on either value.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(val phone: String, val code: String)
