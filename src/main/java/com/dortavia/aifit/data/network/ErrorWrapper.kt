package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

/** 错误响应外层包装 */
@Serializable
internal data class ErrorWrapper(
    val code: Int = -1,
    val message: String = "",
)
