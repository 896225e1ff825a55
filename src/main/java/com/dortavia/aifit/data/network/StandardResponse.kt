package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

// 后端统一响应结构
@Serializable
data class StandardResponse<T>(
    val code: Int,
    val message: String,
    val data: T? = null
)
