/*
 * Defines the network layer's failures as a sealed Exception hierarchy, each case fixing its
 * user-facing message; the companion holds two numeric business error codes.
 */
package com.dortavia.aifit.data.network

sealed class ApiError (message: String) : Exception(message) {
    /** 业务错误码 */
    companion object {
        const val CODE_PAYMENT_REQUIRED = 40002
        const val CODE_NOT_FOUND = 40004
    }

    object InvalidUrl : ApiError("URL 格式错误")
    object Decoding : ApiError("响应解析失败")
    /** 登录已过期 */
    object Unauthorized : ApiError("登录已过期，请重新登录")
    data class Network(val msg: String) : ApiError("网络错误：$msg")
    /**
     * Uses msg unchanged as the exception message, whereas Network prefixes its text.
     */
    data class Server(val code: Int, val msg: String) : ApiError(msg)
    /** 需要开通会员才能使用 */
    object PaymentRequired : ApiError("需要开通会员才能使用")
}
