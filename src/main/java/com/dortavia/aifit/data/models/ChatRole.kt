/*
 * Serializable chat author roles, which kotlinx encodes by these lowercase names.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class ChatRole { user, assistant, system }
