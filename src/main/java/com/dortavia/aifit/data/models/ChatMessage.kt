/*
 * Serializable chat entry holding a role, text and an optional image.
 */
package com.dortavia.aifit.data.models

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: ChatRole,
    val text: String,
    val imageBase64: String? = null, // base64 编码的图片
    val createdAt: Long = System.currentTimeMillis(),
    val isThinking: Boolean = false,
)
