/*
 * Serializable request body that holds a single phone string.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(val phone: String)
