/*
 * ApiClient turns app calls into HTTP requests and server replies into typed results or thrown
 * ApiError values. On first use it lazily builds one OkHttpClient and one Retrofit FitMealApi that
 * share a single Json setup. Each public suspend function builds a request body, adds a bearer
 * header where a token is needed, and passes the Retrofit Response to unwrap. unwrap opens the
 * StandardResponse envelope. The Json and OkHttpClient are exposed so other code reuses the same
 * parsing rules and connection pool.
 */
package com.dortavia.aifit.data.network

import com.dortavia.aifit.BuildConfig
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.ServerMembership
import com.dortavia.aifit.data.models.SubscriptionPlan
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit

/**
 * HTTP 入口。业务代码直接通过 [ApiClient] 顶层方法调用；网络细节（OkHttp/序列化）封装在内部。
 *
 * 错误模型：失败抛 [ApiError]；来自后端的业务错误解析自 StandardResponse 包装
 * （body.code != 0），401/402 按 HTTP 状态码处理。
 */
object ApiClient {

    const val BASE_URL = BuildConfig.API_BASE_URL

    /**
     * Extra server fields are ignored. Where a property has a default, a null or unknown enum
     * value is replaced by that default. Null properties are left out when encoding, so recognize
     * with no image sends no imageBase64 field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * The client is built on first access. The 90-second read timeout leaves room for the default
     * 60 seconds that recognize sends to the server.
     */
    private val httpClient: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
        // Logging is added only in debug builds. BASIC logs request lines and status codes but not
        // bodies, so base64 images never reach the log.
        if (BuildConfig.DEBUG) {
            builder.addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            })
        }
        builder.build()
    }

    private val api: FitMealApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(FitMealApi::class.java)
    }

    /** 暴露同一 json 配置。 */
    fun jsonInstance(): Json = json

    /** 暴露同一 OkHttpClient（连接池/拦截器）。 */
    fun okHttpClient(): OkHttpClient = httpClient

    private fun bearer(token: String) = "Bearer $token"

    // ---- auth ----

    suspend fun sendCode(phone: String): SendCodeResult =
        unwrap(api.sendCode(SendCodeRequest(phone)))

    suspend fun login(phone: String, code: String): LoginResult =
        unwrap(api.login(LoginRequest(phone, code)))

    suspend fun refresh(refreshToken: String): RefreshResult =
        unwrap(api.refresh(RefreshRequest(refreshToken)))

    // ---- profile ----

    suspend fun upsertProfile(
        token: String, heightCm: Double, weightKg: Double, goal: FitnessGoal
    ): ServerProfile = unwrap(
        api.upsertProfile(bearer(token), UpsertProfileRequest(heightCm, weightKg, goal))
    )

    /** 没档案（40004）返回 null。 */
    suspend fun getProfile(token: String): ServerProfile? = try {
        unwrap(api.getProfile(bearer(token)))
    } catch (e: ApiError.Server) {
        // Only the not-found code becomes null. Other server codes, Unauthorized and Network
        // errors still propagate to the caller.
        if (e.code == ApiError.CODE_NOT_FOUND) null else throw e
    }

    // ---- meals ----

    suspend fun recognize(
        token: String,
        imageBase64: String?,
        text: String?,
        source: String,
        profile: LocalProfile?,
        timeoutSeconds: Int = 60
    ): RecognizeResponse = unwrap(
        api.recognize(
            bearer(token),
            RecognizeRequest(
                timeoutSeconds,
                imageBase64,
                text,
                source,
                profile?.heightCm,
                profile?.weightKg,
                profile?.goal,
                profile?.dailyCalorieTarget
            )
        )
    )

    // ---- membership ----

    suspend fun getMembership(token: String): ServerMembership? =
        unwrap(api.getMembership(bearer(token))).membership

    /**
     * The enum constant's name is the value sent on the wire, so renaming a SubscriptionPlan
     * constant changes the request.
     */
    suspend fun subscribe(token: String, plan: SubscriptionPlan): ServerMembership = unwrap(
        api.subscribe(bearer(token), SubscribeRequest(plan.name))
    )

    // ---- 内部 ----

    /** unwrap StandardResponse，把业务错误/HTTP 错误统一转 ApiError。 */
    private fun <T> unwrap(resp: Response<StandardResponse<T>>): T {
        val httpCode = resp.code()
        // Status 401 and 402 are checked before the body, so they win over any envelope the server
        // sent.
        if (httpCode == 401) throw ApiError.Unauthorized
        if (httpCode == 402) throw ApiError.PaymentRequired
        val body = resp.body()
        if (body == null) {
            // The error body can be read only once. runCatching turns read failures into null,
            // which leads to the Network error.
            val raw = runCatching { resp.errorBody()?.string() }.getOrNull()
            if (!raw.isNullOrBlank()) {
                // An error body that parses maps code 40002 to PaymentRequired and any other code
                // to Server. A body that does not parse falls through to Network.
                runCatching { json.decodeFromString<ErrorWrapper>(raw) }
                    .onSuccess { e -> throw if (e.code == 40002) ApiError.PaymentRequired else ApiError.Server(e.code, e.message) }
                    .onFailure { if (it is ApiError) throw it }
            }
            throw ApiError.Network("HTTP $httpCode 无响应体")
        }
        // With code 0 and data present, the data is returned. With code 0 and no data, the method
        // skips the throws below and returns null cast to T, which getMembership relies on.
        if (body.code == 0 && body.data != null) return body.data
        if (body.code == 40002) throw ApiError.PaymentRequired
        if (body.code != 0 || body.data != null) throw ApiError.Server(body.code, body.message)
        // code == 0 且无 data：原样返回 null
        @Suppress("UNCHECKED_CAST")
        return body.data as T
    }
}
