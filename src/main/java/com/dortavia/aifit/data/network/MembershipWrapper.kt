/*
 * Wraps an optional server membership; decoding leaves it null when the field is absent.
 */
package com.dortavia.aifit.data.network

import com.dortavia.aifit.data.models.ServerMembership
import kotlinx.serialization.Serializable

@Serializable
data class MembershipWrapper(
    val membership: ServerMembership? = null
)
