/*
 * Serializable result holding a message; devCode defaults to null, so input without that field
 * still decodes.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResult(val message: String, val devCode: String? = null)
