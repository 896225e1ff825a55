/*
 * Turns a photo, pre-compressed image data or typed text into a Draft that holds either a Record
 * or a list of extracted preferences. recognize checks the input and login token, compresses the
 * image if needed and calls ApiClient.recognize. It converts API failures into the user-facing
 * Error types, then branches on the response type string. makeRecord maps food, exercise, body and
 * report payloads into a Record. recordIsEmpty turns results with no content into a TooBlurry
 * error. compressToBase64 downscales and JPEG-encodes an image from a content URI.
 */
package com.dortavia.aifit.services

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.dortavia.aifit.FitMealApplication
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.FoodCandidate
import com.dortavia.aifit.data.models.FoodItem
import com.dortavia.aifit.data.models.HealthIndicator
import com.dortavia.aifit.data.models.IndicatorSeverity
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.data.models.ReportDetail
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.data.network.ApiError
import com.dortavia.aifit.data.network.RecognizeResponse
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 识别编排 —— 将结构化 wire 响应映射为记录或偏好。
 */
class RecognitionService {

    /**
     * Each subtype carries a user-facing message. recognize throws only these, except for
     * cancellation and exceptions raised while compressing the image.
     */
    sealed class Error(message: String) : Exception(message) {
        object NoInput : Error("没有输入内容")
        object Unauthorized : Error("登录已过期，正在跳转登录...")
        object MembershipRequired : Error("需要开通会员才能使用 AI 识别")
        object NotFoodOrExercise : Error("这好像不是食物、运动或体重秤的照片，要不换一张试试？")
        object TooBlurry : Error("没看清楚，换个清晰点的照片或者直接用文字描述？")
        /**
         * The message embeds the wrapped throwable's message, so a cause without one shows as
         * "null".
         */
        class Network(val rootCause: Throwable) : Error("网络/模型问题：${rootCause.message}")
    }

    data class ExtractedPreference(val category: MemoryCategory, val content: String, val avoidKeywords: List<String>)

    /**
     * isPreference is true only when there is no record and at least one preference.
     */
    data class Draft(
        val record: Record? = null,
        val preferences: List<ExtractedPreference> = emptyList(),
        val originalImageUri: Uri? = null,
        val originalText: String? = null,
    ) { val isPreference: Boolean get() = record == null && preferences.isNotEmpty() }

    /** 发起识别（preCompressedBase64 非 null 时优先使用，跳过内部压缩） */
    suspend fun recognize(
        imageUri: Uri?,
        text: String?,
        source: RecordSource,
        profile: LocalProfile?,
        timeoutSeconds: Int = 60,
        preCompressedBase64: String? = null,
    ): Draft = withContext(Dispatchers.IO) {
        // A blank text counts as absent. At least one of the image URI, the pre-compressed data or
        // non-blank text must be present.
        if (imageUri == null && preCompressedBase64 == null && text.isNullOrBlank()) throw Error.NoInput
        // The token is checked before any image work, so a missing login fails without decoding
        // the image.
        val token = LocalStore.token ?: throw Error.Unauthorized

        // Pre-compressed data takes precedence over the URI. This runs outside the try below, so
        // compression errors and FileNotFoundException reach the caller unwrapped.
        val imageBase64 =
            preCompressedBase64
                ?: imageUri?.let { compressToBase64(it) }
        val resp = try {
            ApiClient.recognize(
                token = token,
                imageBase64 = imageBase64,
                text = text?.takeIf { it.isNotBlank() },
                source = source.name,
                profile = profile,
                timeoutSeconds = timeoutSeconds,
            )
        } catch (e: ApiError.Unauthorized) {
            throw Error.Unauthorized
        } catch (e: ApiError.PaymentRequired) {
            throw Error.MembershipRequired
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw Error.Network(e)
        }

        when (resp.type) {
            "unknown" -> throw Error.NotFoodOrExercise
            "preference" -> {
                // Entries whose category matches no MemoryCategory name, or whose content is
                // blank, are dropped.
                val prefs = resp.preferences.orEmpty().mapNotNull { p ->
                    val cat = MemoryCategory.entries.firstOrNull {
                        // The wire category is lowercased before comparing, so only entries whose
                        // names are lowercase can ever match.
                        it.name == p.category.lowercase(Locale.ROOT)
                    }
                    if (cat == null || p.content.isBlank()) null
                    else ExtractedPreference(cat, p.content, p.avoidKeywords)
                }
                // If every preference was dropped, the result counts as unreadable.
                if (prefs.isEmpty()) throw Error.TooBlurry
                return@withContext Draft(preferences = prefs, originalImageUri = imageUri, originalText = text)
            }
            else -> {
                // makeRecord returns null for an unrecognised type or for a body response without
                // a reading.
                val record = makeRecord(resp, source, text) ?: throw Error.TooBlurry
                // A recognised type that carries no usable content, such as a food response with
                // no items, is also treated as unclear.
                if (recordIsEmpty(record)) throw Error.TooBlurry
                return@withContext Draft(record = record, originalImageUri = imageUri, originalText = text)
            }
        }
    }

    // -------- 映射 --------
    private fun makeRecord(resp: RecognizeResponse, source: RecordSource, text: String?): Record? {
        // One timestamp serves as both occurredAt and createdAt and drives meal-type inference.
        val now = System.currentTimeMillis()
        return when (resp.type) {
            "food" -> {
                val items = resp.foodItems.orEmpty().map { f ->
                    FoodItem(
                        name = f.name, amountG = f.amountG, amountDisplay = f.amountDisplay, kcal = f.kcal,
                        proteinG = f.proteinG, carbG = f.carbG, fatG = f.fatG, cookState = f.cookState,
                        nameCandidates = f.nameCandidates?.map { FoodCandidate(it.name, it.confidence) },
                        emoji = f.emoji
                    )
                }
                // The server meal type must exactly match an enum constant name. If it is null or
                // invalid, the type is inferred from the local hour.
                Record(type = RecordType.food, source = source, occurredAt = now, createdAt = now,
                    mealType = resp.mealType?.let { runCatching { MealType.valueOf(it) }.getOrNull() } ?: inferMealType(now),
                    foodItems = items, rawInputText = text)
            }
            "exercise" -> {
                val items = resp.exerciseItems.orEmpty().map { e ->
                    ExerciseItem(name = e.name, muscleGroup = e.muscleGroup, sets = e.sets, reps = e.reps,
                        weightKg = e.weightKg, durationMin = e.durationMin,
                        estimatedKcalBurned = e.estimatedKcalBurned, emoji = e.emoji)
                }
                Record(type = RecordType.exercise, source = source, occurredAt = now, createdAt = now,
                    exerciseItems = items, rawInputText = text)
            }
            "body" -> {
                val b = resp.bodyReading ?: return null
                Record(type = RecordType.body, source = source, occurredAt = now, createdAt = now,
                    bodyReading = BodyReading(weightKg = b.weightKg, bodyFatPct = b.bodyFatPct), rawInputText = text)
            }
            "report" -> {
                val rpt = resp.report
                // With no report object, the indicator list is empty and the summary falls through
                // to the defaults below.
                val indicators = rpt?.indicators.orEmpty().map { i ->
                    HealthIndicator(name = i.name, value = i.value, unit = i.unit,
                        referenceRange = i.referenceRange,
                        severity = runCatching { IndicatorSeverity.valueOf(i.severity) }.getOrDefault(IndicatorSeverity.normal))
                }
                val abnormal = indicators.filter { it.severity.isAbnormal }
                // The summary prefers a non-blank server summary, then up to three abnormal
                // indicators, then the all-normal text. For example, name ALT, value 56, unit U/L
                // gives "ALT 56 U/L（displayName）". A blank unit drops the space.
                val summary = rpt?.summary?.takeIf { it.isNotBlank() } ?: if (abnormal.isNotEmpty()) {
                    abnormal.take(3).joinToString("；") { "${it.name} ${it.value}${if (it.unit.isBlank()) "" else " " + it.unit}（${it.severity.displayName}）" }
                } else "体检指标正常"
                val detail = ReportDetail(
                    indicators = indicators,
                    dietaryAvoid = rpt?.dietaryAvoid.orEmpty(),
                    dietaryEncourage = rpt?.dietaryEncourage.orEmpty(),
                    exerciseAvoid = rpt?.exerciseAvoid.orEmpty(),
                    exerciseEncourage = rpt?.exerciseEncourage.orEmpty(),
                    disclaimer = "仅供参考，不构成医疗建议。如指标持续异常请咨询医生。"
                )
                Record(type = RecordType.report, source = source, occurredAt = now, createdAt = now,
                    reportSummary = summary, reportDetail = detail, rawInputText = text)
            }
            else -> null
        }
    }

    /**
     * Because makeRecord always gives reports a non-blank summary, report records never count as
     * empty here.
     */
    private fun recordIsEmpty(r: Record): Boolean =
        r.foodItems.isNullOrEmpty() && r.exerciseItems.isNullOrEmpty() && r.bodyReading == null &&
            (r.reportDetail?.indicators.isNullOrEmpty()) && r.reportSummary.isNullOrBlank()

    /**
     * Uses the device's default time zone.
     */
    private fun inferMealType(epochMs: Long): MealType {
        val cal = Calendar.getInstance().apply { timeInMillis = epochMs }
        // The ranges overlap at 10, and the first matching branch wins, so hour 10 is breakfast.
        // Hours 15–16 and 22–4 fall to snack.
        return when (cal.get(Calendar.HOUR_OF_DAY)) {
            in 5..10 -> MealType.BREAKFAST
            in 10..14 -> MealType.LUNCH
            in 17..21 -> MealType.DINNER
            else -> MealType.SNACK
        }
    }

    /** 压缩图片 → base64（默认 maxDim 896，JPEG 质量 75） */
    @Throws(Error.Network::class, FileNotFoundException::class)
    fun compressToBase64(uri: Uri, maxDim: Int = 896, quality: Int = 75): String {
        val ctx = FitMealApplication.instance
        // A null stream or an undecodable image becomes a Network error. openInputStream can also
        // throw FileNotFoundException.
        val original = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw Error.Network(IllegalStateException("无法读取图片"))
        // The longer side is capped at maxDim and the shorter side follows the aspect ratio, so
        // images are never upscaled. For example, 4000×3000 gives ratio 1.333 and becomes 896×672.
        // A portrait 3000×4000 gives ratio 0.75 and becomes 672×896.
        val ratio = original.width.toFloat() / original.height
        val (w, h) = if (original.width >= original.height) {
            val nw = minOf(original.width, maxDim); nw to (nw / ratio).toInt()
        } else {
            val nh = minOf(original.height, maxDim); (nh * ratio).toInt() to nh
        }
        // When the size is unchanged, createScaledBitmap can return the original object itself.
        val scaled = Bitmap.createScaledBitmap(original, w, h, true)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // The identity check avoids recycling the same bitmap twice when no scaling happened.
        if (scaled !== original) scaled.recycle()
        original.recycle()
        // NO_WRAP keeps the encoded payload free of line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
