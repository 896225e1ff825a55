/*
 * Regenerates the requested meal types by asking Gemini for a JSON menu built from the user's
 * profile, an optional reason and the avoid keywords, then hands the parsed meals to the view
 * model. The view model's regenerating flags are raised before the call and always cleared
 * afterwards, so the UI busy state cannot stay stuck. The private Gen* classes mirror the JSON
 * shape in the prompt and are mapped to the app's SampleMeal models. Any failure is only logged,
 * and the current meals stay in place.
 */
package com.dortavia.aifit.services

import android.util.Log
import com.dortavia.aifit.data.models.CookingStep
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.SampleIngredient
import com.dortavia.aifit.data.models.SampleMeal
import com.dortavia.aifit.data.repository.ChatEvent
import com.dortavia.aifit.data.repository.ChatHook
import com.dortavia.aifit.data.repository.ChatHookDispatcher
import com.dortavia.aifit.ui.AppViewModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * 监听 [ChatEvent.MealsRegenRequested]，调用 Gemini 生成新的 SampleMeal 列表，
 * 通过 [AppViewModel.replaceMeals] 替换。
 *
 * 调用顺序：
 * 1) 设置 [AppViewModel.regeneratingMealTypes]，并把 [AppViewModel.isRegeneratingMenu] 设为 true
 * 2) 拼 prompt（user 画像 + 调整原因 + 已避开关键词）
 * 3) Gemini JSON 调用
 * 4) 解析 → [AppViewModel.replaceMeals]
 * 5) 关 regeneratingMenu，清空 regeneratingMealTypes
 */
class GeminiMealsRegenHook(
    private val app: AppViewModel,
    private val gemini: GeminiClient,
) : ChatHook {

    /**
     * ignoreUnknownKeys tolerates extra fields the model adds. coerceInputValues lets a null for a
     * field with a default fall back to it, e.g. a null description becomes "".
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    override suspend fun handle(event: ChatEvent, dispatcher: ChatHookDispatcher) {
        if (event !is ChatEvent.MealsRegenRequested) return
        // Without a profile it returns before any flag is set, so there is nothing to reset.
        val profile = app.localProfile.value ?: return

        // Set before the try so that the finally block is guaranteed to undo them.
        app.setRegeneratingMealTypes(event.mealTypes.toSet())
        app.setRegeneratingMenu(true)
        try {
            val prompt = buildPrompt(
                profile = profile,
                mealTypes = event.mealTypes,
                reason = event.reason,
                avoid = app.combinedAvoidKeywords(),
            )
            val reply = gemini.send(
                listOf(GeminiClient.Message("user", prompt)),
                responseFormat = GeminiClient.ResponseFormat.JSON_OBJECT,
                timeoutSeconds = 60,
            )
            // Malformed JSON or a missing required field throws here and lands in the catch,
            // leaving the menu unchanged.
            val parsed = json.decodeFromString(GenResult.serializer(), reply)
            // Entries whose type matches no MealType are dropped instead of failing the whole
            // batch.
            val meals = parsed.meals.mapNotNull { it.toSampleMeal() }
            // An empty result keeps the existing meals rather than clearing them.
            if (meals.isNotEmpty()) {
                app.replaceMeals(meals)
            }
        } catch (t: Throwable) {
            Log.w("MealsRegen", "生成失败：${t.message}", t)
            // 失败只记录日志，不抛出
        } finally {
            // Runs on success, failure and early exit from the try alike.
            app.setRegeneratingMenu(false)
            app.setRegeneratingMealTypes(emptySet())
        }
    }

    private fun buildPrompt(profile: LocalProfile, mealTypes: List<MealType>, reason: String?, avoid: List<String>): String {
        // For example, [BREAKFAST, LUNCH] becomes "BREAKFAST,LUNCH".
        val typesStr = mealTypes.joinToString(",") { it.name }
        // An empty avoid list becomes the single word 无 ("none"), so the prompt line is never left
        // blank.
        val avoidStr = avoid.ifEmpty { listOf("无") }.joinToString("、")
        // A null or blank reason leaves out the whole reason line.
        val reasonStr = if (!reason.isNullOrBlank()) "\n调整原因：$reason" else ""
        return """
你是 FitMeal 的 AI 菜单生成器。请根据用户画像和规避词，生成请求的餐。
用户：身高 ${profile.heightCm.toInt()}cm，体重 ${"%.1f".format(profile.weightKg)}kg，目标 ${profile.goal.displayName}，每日 ${profile.dailyCalorieTarget} kcal。
需要生成的餐：$typesStr
规避食材 / 烹饪方式：$avoidStr$reasonStr

请输出严格的 JSON 对象（无任何解释文字），格式：
{
  "meals": [
    {
      "type": "BREAKFAST" | "LUNCH" | "DINNER" | "SNACK",
      "dishName": "菜名",
      "description": "一句话描述",
      "calories": 600,
      "proteinG": 25.0,
      "carbG": 80.0,
      "fatG": 12.0,
      "ingredients": [{"name": "食材", "quantity": 100, "unit": "g"}],
      "cookingSteps": [{"title": "步骤标题", "detail": "详细做法 30-80 字"}]
    }
  ]
}
要求：
- 每餐热量合理分配（早 30% / 午 40% / 晚 30%）
- 食材列表至少 3 项，做法 3-5 步
- 避开规避词
- 只输出 JSON，不要有任何解释
""".trimIndent()
    }

    @Serializable
    private data class GenIngredient(val name: String, val quantity: Double, val unit: String)

    @Serializable
    private data class GenStep(val title: String, val detail: String)

    /**
     * calories and the three macro fields have no defaults, so a meal missing any of them fails
     * decoding for the entire reply.
     */
    @Serializable
    private data class GenMeal(
        val type: String,
        val dishName: String,
        val description: String = "",
        val calories: Int,
        val proteinG: Double,
        val carbG: Double,
        val fatG: Double,
        val ingredients: List<GenIngredient> = emptyList(),
        val cookingSteps: List<GenStep> = emptyList(),
    )

    @Serializable
    private data class GenResult(val meals: List<GenMeal>)

    // 未知的餐类型返回 null，由调用方跳过
    private fun GenMeal.toSampleMeal(): SampleMeal? {
        /**
         * Uppercasing means "lunch" matches a LUNCH constant. A name with no matching constant
         * makes valueOf throw, which becomes null.
         */
        val mealType = runCatching { MealType.valueOf(type.uppercase()) }.getOrNull() ?: return null
        return SampleMeal(
            type = mealType,
            dishName = dishName,
            description = description,
            calories = calories,
            proteinG = proteinG,
            carbG = carbG,
            fatG = fatG,
            ingredients = ingredients.map { SampleIngredient(it.name, it.quantity, it.unit) },
            cookingSteps = cookingSteps.map { CookingStep(it.title, it.detail) },
        )
    }
}
