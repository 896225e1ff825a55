/*
 * Answers each submitted user message by streaming a model reply into an assistant bubble, then
 * checks the user's words for a meal-change request. A system prompt is built from the local
 * profile and the active memories. It is placed ahead of the last 20 chat messages, and an empty
 * assistant placeholder is appended. Each stream delta rewrites that placeholder's text by its id,
 * and errors are routed to the app or written into the bubble. After the stream ends, keyword
 * matching on the user's text may dispatch a MealsRegenRequested event.
 */
package com.dortavia.aifit.services

import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.ChatRole
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.network.ApiError
import com.dortavia.aifit.data.repository.ChatEvent
import com.dortavia.aifit.data.repository.ChatHook
import com.dortavia.aifit.data.repository.ChatHookDispatcher
import com.dortavia.aifit.data.repository.ChatSession
import com.dortavia.aifit.data.repository.MemoryStore
import com.dortavia.aifit.ui.AppViewModel

/**
 * 流程：
 *  1. 监听 UserMessageSubmitted
 *  2. 同时拉画像 + 全部 active memories，组装 system prompt
 *  3. 把 system 置顶 + 最近 20 条历史消息发给 Gemini 流式
 *  4. 流式 delta 实时更新 UI 上的 assistant bubble
 *  5. 流式结束后基于用户原话做意图识别（提到"换/调整/重新/另"+餐次名），决定是否触发 regen
 */
class GeminiUnifiedReplyHook(
    private val app: AppViewModel,
    private val session: ChatSession,
    private val memoryStore: MemoryStore,
    private val gemini: GeminiClient,
) : ChatHook {

    override suspend fun handle(event: ChatEvent, dispatcher: ChatHookDispatcher) {
        // Every other event type is ignored, so this hook only reacts to user submissions.
        if (event !is ChatEvent.UserMessageSubmitted) return

        // 1. 拼 system prompt + 上下文
        val systemPrompt = buildSystemPrompt(app.localProfile.value, memoryStore.activeEntries)
        // History is read before the placeholder is appended, so the empty assistant bubble is not
        // sent. Each role's enum name becomes the role string.
        val history = session.messages.value
            .takeLast(20)
            .map { GeminiClient.Message(role = it.role.name, content = it.text, imageBase64 = it.imageBase64) }
        val payload = buildList {
            add(GeminiClient.Message(role = "system", content = systemPrompt))
            addAll(history)
        }

        // 2. 先创建一个空的 assistant 占位气泡
        val placeholder = ChatMessage(role = ChatRole.assistant, text = "")
        // Every later text update targets this placeholder's id.
        session.appendAssistantPlaceholder(placeholder)

        // 3. 流式调用
        val accumulated = StringBuilder()
        try {
            gemini.sendStreaming(payload).collect { ev ->
                when (ev) {
                    is GeminiClient.StreamEvent.Thinking -> {}
                    is GeminiClient.StreamEvent.Delta -> {
                        accumulated.append(ev.text)
                        // The bubble gets the whole text so far, not just the piece, so deltas "你"
                        // then "好" show "你" and then "你好".
                        session.updateMessageText(placeholder.id, accumulated.toString())
                    }
                    is GeminiClient.StreamEvent.Done -> {
                        // If Done carries an empty full text, the text accumulated from deltas is
                        // kept.
                        val full = ev.full.ifEmpty { accumulated.toString() }
                        session.updateMessageText(placeholder.id, full)
                    }
                }
            }
        } catch (e: ApiError.Unauthorized)      { app.handleAuthExpired() }
        catch    (e: ApiError.PaymentRequired)  { app.handlePaymentRequired() }
        catch (t: Throwable) {
            // The specific ApiError cases are caught first, so they go to the app handlers and
            // leave the bubble at whatever text had arrived. Any other failure replaces the bubble
            // text with the error message.
            session.updateMessageText(placeholder.id, "出错了：${t.message ?: "未知错误"}")
        }

        // 4. 流式结束后基于用户原话做意图识别
        val targets = detectMealIntent(event.message.text)
        if (targets.isNotEmpty()) {
            dispatcher.dispatch(ChatEvent.MealsRegenRequested(targets, reason = event.message.text))
        }
    }

    /**
     * A trigger word is required first. The result is always ordered breakfast, lunch, dinner,
     * snack, with no repeats. For example, "把午饭换成面" gives [LUNCH], and "换个菜单" names no meal, so it
     * gives the three main meals without SNACK.
     */
    private fun detectMealIntent(text: String): List<MealType> {
        val triggers = listOf("换", "调整", "重新", "另")
        if (triggers.none { text.contains(it) }) return emptyList()
        val out = mutableListOf<MealType>()
        if (text.contains("早餐") || text.contains("早饭")) out += MealType.BREAKFAST
        if (text.contains("午餐") || text.contains("午饭") || text.contains("中午")) out += MealType.LUNCH
        if (text.contains("晚餐") || text.contains("晚饭")) out += MealType.DINNER
        if (text.contains("加餐") || text.contains("零食")) out += MealType.SNACK
        if (out.isEmpty() && (text.contains("菜单") || text.contains("全部"))) {
            out += listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER)
        }
        return out
    }

    /**
     * Height is cut to a whole number, so 172.8 becomes 172, and weight is shown with one decimal.
     * With a null profile and no memories, only the two instruction lines and a blank line remain.
     */
    private fun buildSystemPrompt(
        profile: LocalProfile?,
        memories: List<MemoryEntry>,
    ): String {
        val sb = StringBuilder()
        sb.appendLine("你是 FitMeal 的 AI 营养教练，用温暖、简洁、口语化的中文回答。")
        sb.appendLine("回复尽量短（2-4 句），关键建议用换行分点。不要加 markdown 链接、代码块。")
        sb.appendLine()
        if (profile != null) {
            val h = profile.heightCm.toInt()
            val w = "%.1f".format(profile.weightKg)
            sb.append("用户画像：身高 ${h}cm，体重 ${w}kg，")
            sb.append("目标 ${profile.goal.displayName}，每日目标 ${profile.dailyCalorieTarget} kcal。\n")
        }
        if (memories.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("用户已有的偏好/忌口（请尊重）：")
            memories.forEach { sb.appendLine("- [${it.category.displayName}] ${it.content}") }
        }
        return sb.toString()
    }
}
