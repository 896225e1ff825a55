package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.SampleMeal

/**
 * 对话事件总线上的事件类型。
 *
 * 7 类语义事件：
 * - [UserMessageSubmitted]：用户新消息已写入仓库
 * - [ReplyChunkAppended]：LLM 流式回复的某个 chunk 抵达
 * - [ReplyCompleted]：LLM 流式回复完整结束
 * - [SingleMealRegenRequested]：本轮意图是只重做某餐
 * - [MealsRegenRequested]：本轮意图是整天重新规划
 * - [MealsReplaced]：餐单已被替换
 * - [SingleMealReplaced]：单餐已被替换
 *
 * Hook 通过 [ChatHookDispatcher.dispatch] 收到事件；具体解释由各 hook 自决。
 */
sealed class ChatEvent {
    /** 用户新消息已写入仓库 */
    data class UserMessageSubmitted(val message: ChatMessage) : ChatEvent()

    /** 流式回复的一个新 chunk（增量文本）抵达 */
    data class ReplyChunkAppended(val messageId: String, val newText: String) : ChatEvent()

    /** 流式回复收尾——拿到完整 chat message（含最终 content） */
    data class ReplyCompleted(val message: ChatMessage) : ChatEvent()

    /** 本轮是单餐替换，附带要重做的餐次和指令 */
    data class SingleMealRegenRequested(
        val type: MealType,
        val instruction: String
    ) : ChatEvent()

    /** 本轮是全天重生，附带要重做的餐次和可选原因 */
    data class MealsRegenRequested(
        val mealTypes: List<MealType>,
        val reason: String?
    ) : ChatEvent()

    /** 餐单已被替换，UI 可刷新；新值随事件附带便于 hook 直接读 */
    data class MealsReplaced(val newMeals: List<SampleMeal>) : ChatEvent()

    /** 单餐替换已完成 */
    data class SingleMealReplaced(val newMeal: SampleMeal) : ChatEvent()
}
