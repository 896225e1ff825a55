/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, each returning the raw
 * Response so callers can check the status before reading the StandardResponse envelope. The auth
 * calls send no header, while recognition, profile and membership calls take the Authorization
 * header value from the caller.
 */
package com.dortavia.aifit.data.network

import com.dortavia.aifit.data.models.ServerMembership
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT

interface FitMealApi {
    @POST("auth/send-code")
    suspend fun sendCode(@Body body: SendCodeRequest): Response<StandardResponse<SendCodeResult>>

    @POST("auth/login")
    suspend fun login(@Body body: LoginRequest): Response<StandardResponse<LoginResult>>

    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshRequest): Response<StandardResponse<RefreshResult>>

    /**
     * The trailing slash stays part of the relative path that Retrofit resolves against the base
     * URL.
     */
    @POST("recognition/")
    suspend fun recognize(
        @Header("Authorization") bearer: String,
        @Body body: RecognizeRequest,
    ): Response<StandardResponse<RecognizeResponse>>

    @GET("profile")
    suspend fun getProfile(
        @Header("Authorization") bearer: String,
    ): Response<StandardResponse<ServerProfile>>

    @PUT("profile")
    suspend fun upsertProfile(
        @Header("Authorization") bearer: String,
        @Body body: UpsertProfileRequest,
    ): Response<StandardResponse<ServerProfile>>

    @GET("membership/me")
    suspend fun getMembership(
        @Header("Authorization") bearer: String,
    ): Response<StandardResponse<MembershipWrapper>>

    /**
     * Answers with ServerMembership itself rather than the MembershipWrapper that getMembership
     * returns.
     */
    @POST("membership/subscribe")
    suspend fun subscribe(
        @Header("Authorization") bearer: String,
        @Body body: SubscribeRequest,
    ): Response<StandardResponse<ServerMembership>>
}
