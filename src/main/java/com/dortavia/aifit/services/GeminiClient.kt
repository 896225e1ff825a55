/*
 * Sends chat histories to the backend and returns the model's reply, either as one string or as a
 * flow of incremental events. Both calls build the same JSON body through buildBodyMap and toWire,
 * attach the bearer token from LocalStore, and derive a per-call OkHttp client whose read timeout
 * is the hint plus ten seconds. The blocking call unwraps a StandardResponse envelope and maps
 * HTTP and envelope codes to ApiError values. The streaming call turns data: lines into
 * StreamEvent values until the body ends or a [DONE] frame arrives.
 */
package com.dortavia.aifit.services

import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.data.network.ApiError
import com.dortavia.aifit.data.network.StandardResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Gemini chat client.
 *
 * Thin REST client over `POST /gemini/chat` (and `/gemini/chat/stream`). It
 * marshals messages (plain text or multimodal `content`) and decodes the
 * unified response envelope.
 */
class GeminiClient {

    /**
     * The wire string, not the enum name, is what buildBodyMap writes into responseFormat.
     */
    enum class ResponseFormat(val wire: String) {
        TEXT("text"),
        JSON_OBJECT("json_object"),
    }

    /**
     * When imageBase64 is set, toWire sends content as a text part plus a JPEG data URL; otherwise
     * content goes out as a plain string.
     */
    data class Message(
        val role: String,
        val content: String,
        val imageBase64: String? = null, // raw base64 (no data: prefix)
    )

    /** Decoded wire shape — `{ content: "..." }`. */
    @Serializable
    private data class ChatPayload(val content: String)

    /**
     * One frame can yield Thinking, Delta and Done, in that order, if it carries all three fields.
     */
    sealed class StreamEvent {
        /** Progressive content delta. */
        data class Delta(val text: String) : StreamEvent()
        /** Terminal event with the full content. */
        data class Done(val full: String) : StreamEvent()
        /** Thinking heartbeat with the elapsed time. */
        data class Thinking(val elapsedMs: Int) : StreamEvent()
    }

    /**
     * Non-streaming chat call.
     *
     * @param messages OpenAI-format chat history (oldest first).
     * @param responseFormat `text` (default) or `JSON_OBJECT` for structured JSON.
     * @param timeoutSeconds Hint passed to the backend. Default 60 s.
     */
    suspend fun send(
        messages: List<Message>,
        responseFormat: ResponseFormat = ResponseFormat.TEXT,
        timeoutSeconds: Int = 60,
    ): String {
        // Throws before any request is built, so nothing is sent without a stored token.
        val token = LocalStore.token ?: throw ApiError.Unauthorized
        val bodyJson = ApiClient.jsonInstance().encodeToString(
            JsonObject.serializer(),
            buildBodyMap(messages, responseFormat, timeoutSeconds),
        )
        val url = "${ApiClient.BASE_URL}gemini/chat"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        // Read timeout allows 10 s on top of the requested hint.
        val client = ApiClient.okHttpClient().newBuilder()
            .readTimeout((timeoutSeconds + 10).toLong(), TimeUnit.SECONDS)
            .build()
        // execute() blocks, so the call runs on the IO dispatcher; use closes the response on
        // every exit, including the throws below.
        return withContext(Dispatchers.IO) {
            client.newCall(request).execute().use { resp ->
                if (resp.code == 401) throw ApiError.Unauthorized
                if (resp.code == 402) throw ApiError.PaymentRequired
                // A null body becomes an empty string, so an empty successful body fails in
                // decoding rather than with a null error.
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    throw ApiError.Network("HTTP ${resp.code}: ${raw.take(200)}")
                }
                val wrapped = ApiClient.jsonInstance().decodeFromString(
                    StandardResponse.serializer(ChatPayload.serializer()),
                    raw,
                )
                // A 200 is not enough: the envelope must carry code 0 and non-null data.
                if (wrapped.code != 0 || wrapped.data == null) {
                    // Envelope code 40_002 is reported the same way as HTTP 402.
                    if (wrapped.code == 40_002) throw ApiError.PaymentRequired
                    throw ApiError.Server(wrapped.code, wrapped.message)
                }
                wrapped.data.content
            }
        }
    }

    /**
     * Streaming chat call. Reads `data: {…}` frames from the SSE response and
     * emits [StreamEvent]s as they arrive.
     */
    fun sendStreaming(
        messages: List<Message>,
        responseFormat: ResponseFormat = ResponseFormat.TEXT,
        timeoutSeconds: Int = 60,
    ): Flow<StreamEvent> = flow {
        val token = LocalStore.token ?: throw ApiError.Unauthorized
        val bodyJson = ApiClient.jsonInstance().encodeToString(
            JsonObject.serializer(),
            buildBodyMap(messages, responseFormat, timeoutSeconds),
        )
        val url = "${ApiClient.BASE_URL}gemini/chat/stream"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Content-Type", "application/json")
            .header("Accept", "text/event-stream")
            .post(bodyJson.toRequestBody("application/json".toMediaType()))
            .build()
        // With the default 60 seconds the read timeout is 70 seconds; it limits each read, not the
        // whole stream.
        val client = ApiClient.okHttpClient().newBuilder()
            .readTimeout((timeoutSeconds + 10).toLong(), TimeUnit.SECONDS)
            .build()
        // flowOn(Dispatchers.IO) at the end moves this blocking read off the collector's
        // dispatcher.
        client.newCall(request).execute().use { resp ->
            if (resp.code == 401) throw ApiError.Unauthorized
            if (resp.code == 402) throw ApiError.PaymentRequired
            if (!resp.isSuccessful) {
                throw ApiError.Network("HTTP ${resp.code}")
            }
            val source = resp.body?.source()
                ?: throw ApiError.Network("无响应体")
            // Blank, comment and other field lines are skipped, since only data: lines carry
            // payloads.
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                val trimmed = line.trim()
                if (!trimmed.startsWith("data: ")) continue
                // Six is the length of "data: ", so "data: {\"delta\":\"Hi\"}" gives
                // {"delta":"Hi"}.
                val payload = trimmed.substring(6)
                // [DONE] ends reading without emitting; any Done must already have come from a
                // done:true frame.
                if (payload == "[DONE]") break
                // Frames that are not JSON objects are dropped rather than ending the stream.
                val obj = runCatching {
                    ApiClient.jsonInstance().parseToJsonElement(payload).jsonObject
                }.getOrNull() ?: continue
                // An error field ends the flow with ApiError.Server carrying code 502 and the
                // server's text.
                obj["error"]?.jsonPrimitive?.contentOrNull?.let {
                    throw ApiError.Server(502, it)
                }
                // A missing elapsed becomes 0.
                if (obj["thinking"]?.jsonPrimitive?.boolean == true) {
                    emit(StreamEvent.Thinking(obj["elapsed"]?.jsonPrimitive?.int ?: 0))
                }
                obj["delta"]?.jsonPrimitive?.contentOrNull?.let { emit(StreamEvent.Delta(it)) }
                if (obj["done"]?.jsonPrimitive?.boolean == true) {
                    // A done frame without content yields Done with an empty string, and reading
                    // continues.
                    val full = obj["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    emit(StreamEvent.Done(full))
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Shared by both calls, so both endpoints receive identical bodies for the same arguments.
     */
    private fun buildBodyMap(
        messages: List<Message>,
        responseFormat: ResponseFormat,
        timeoutSeconds: Int,
    ): JsonObject = buildJsonObject {
        put("messages", buildJsonArray { messages.forEach { add(it.toWire()) } })
        put("responseFormat", responseFormat.wire)
        put("timeoutSeconds", timeoutSeconds)
    }

    private fun Message.toWire(): JsonObject = buildJsonObject {
        put("role", role)
        if (imageBase64 == null) {
            put("content", content)
        } else {
            // The array always holds exactly two parts, text first, then the image.
            put("content", buildJsonArray {
                add(buildJsonObject {
                    put("type", "text")
                    put("text", content)
                })
                add(buildJsonObject {
                    put("type", "image_url")
                    put("image_url", buildJsonObject {
                        // Always labelled JPEG; imageBase64 must be raw base64 without its own
                        // data: prefix.
                        put("url", "data:image/jpeg;base64,$imageBase64")
                    })
                })
            })
        }
    }
}
