/*
 * Exercises the AI coach chat under Robolectric: text and image sending, streamed replies,
 * per-user history, menu regeneration intents and the hook dispatcher. UI tests go through
 * openChat, which onboards, signs in as a member, waits for the sample menu and switches to the AI
 * tab. From there, send types into the only text field and taps 发送, and awaitReply waits until
 * chatSession stops thinking. Stream-protocol tests replace the backend with a local HttpServer on
 * the same port through scriptedStream, which queues SSE replies and captures each request body.
 * The remaining tests call GeminiUnifiedReplyHook and ChatHookDispatcher directly on an Unconfined
 * scope, so handlers run inline inside runBlocking.
 */
package com.dortavia.aifit

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.ChatRole
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.repository.ChatEvent
import com.dortavia.aifit.data.repository.ChatHook
import com.dortavia.aifit.data.repository.ChatHookDispatcher
import com.dortavia.aifit.services.GeminiUnifiedReplyHook
import com.dortavia.aifit.ui.AppViewModel
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ChatTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Onboarded, signed in as a member, its menu in place, the AI tab open. */
    private fun openChat(phone: String): AppViewModel {
        val app = rule.startOnboarded()
        rule.loginAs(phone, member = true)
        // Waits until a menu exists, so a regeneration test has dishes to compare against.
        rule.waitOnMain { app.sampleMenu.value != null }
        rule.onNodeWithText("AI 教练").performClick()
        return app
    }

    private fun send(text: String) {
        // onNode requires exactly one node with SetText, which here is the chat input.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    /**
     * Finished means isThinking is false, whether the reply succeeded or failed.
     */
    private fun awaitReply(app: AppViewModel) = rule.waitOnMain { !app.chatSession.isThinking.value }

    @Test
    fun memberSendsTextAndImageAndTheReplyStreamsIn() {
        val app = openChat("13800000701")
        rule.onNodeWithContentDescription("图片").performClick()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        val photo = File(rule.activity.cacheDir, "meal.png")
        // A 1200×900 PNG; only that it decodes matters, not what it shows.
        ImageIO.write(BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "png", photo)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        rule.onNodeWithText("附件已就绪").assertExists()

        val text = "晚上想跑步 5 公里，减脂期这顿晚饭怎么搭配比较好？请说得具体一点，主食、蛋白质和蔬菜分别吃多少，谢谢"
        send(text)
        rule.onNodeWithText(text).assertExists()
        rule.onNodeWithText("思考中…").assertExists()
        // The attachment is cleared from the composer once the message is sent.
        rule.onNodeWithText("附件已就绪").assertDoesNotExist()

        awaitReply(app)
        rule.onNodeWithText("思考中…").assertDoesNotExist()
        rule.onNodeWithText("收到你的图片", substring = true).assertExists()
        rule.onNodeWithText("减脂的关键是保持适度热量缺口", substring = true).assertExists()
        // The user's message is the first in this fresh conversation, and it must carry the picked
        // image as non-empty base64.
        val sent = app.chatSession.messages.value.first()
        assertEquals(text, sent.text)
        assertTrue(sent.imageBase64!!.isNotEmpty())
    }

    @Test
    fun askingToChangeLunchAndDinnerRegeneratesThemOnTheTodayMenu() {
        val app = openChat("13800000702")
        // Maps each meal type to its dish; associate keeps the last dish if a type appears twice.
        fun dishes() = app.sampleMenu.value!!.meals.associate { it.type to it.dishName }
        val before = dishes()

        send("调整午饭和晚饭，清淡一点")
        awaitReply(app)
        val after = dishes()
        assertNotEquals(before[MealType.LUNCH], after[MealType.LUNCH])
        assertNotEquals(before[MealType.DINNER], after[MealType.DINNER])
        // Breakfast was not named in the request, so it must keep its dish.
        assertEquals(before[MealType.BREAKFAST], after[MealType.BREAKFAST])
        assertFalse(app.isRegeneratingMenu.value)
        rule.onNodeWithText("新的安排会出现在「今日」的 AI 菜单里", substring = true).assertExists()

        rule.onNodeWithText("今日").performClick()
        listOf(after[MealType.BREAKFAST]!!, after[MealType.LUNCH]!!, after[MealType.DINNER]!!).forEach { dish ->
            rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(dish))
            rule.onNodeWithText(dish).assertExists()
        }
    }

    @Test
    fun theConversationIsKeptPerUser() {
        val app = openChat("13800000703")
        send("今天练了深蹲")
        awaitReply(app)
        val mine = app.chatSession.messages.value
        val userId = LocalStore.userId!!
        // Saving follows the send asynchronously, so the test polls until this user's stored list
        // equals the in-memory one.
        rule.waitOnMain { LocalStore.loadChatMessages(userId) == mine }

        rule.runOnIdle { app.logout() }
        rule.onNodeWithText("和我聊聊：今天吃了什么？要不要换个早餐？").assertExists()
        // Another user starts with an empty conversation; signing back in restores the first
        // user's list.
        rule.loginAs("13800000704", member = true)
        rule.onNodeWithText("今天练了深蹲").assertDoesNotExist()
        rule.loginAs("13800000703", member = true)
        assertEquals(mine, app.chatSession.messages.value)
        rule.onNodeWithText("今天练了深蹲").assertExists()
        // A restart: a new view model reads the store again.
        assertEquals(mine, rule.runOnIdle { AppViewModel().chatSession.messages.value })
    }

    @Test
    fun aStreamedBubbleIsStoredAtItsLastText() {
        val session = rule.app.chatSession
        // Ten rounds of 50 rapid updates to one empty assistant bubble. After each round, the list
        // stored under "anonymous" (no one is signed in) must catch up to the last text, such as
        // "第9轮 49".
        repeat(10) { round ->
            rule.runOnIdle {
                val bubble = session.appendAssistant("")
                repeat(50) { session.updateMessageText(bubble.id, "第${round}轮 $it") }
            }
            rule.waitOnMain { LocalStore.loadChatMessages("anonymous") == session.messages.value }
        }
    }

    /** The meal types a message asks to regenerate, as GeminiUnifiedReplyHook hands them on (no network: nobody is logged in). */
    private fun regenFor(hook: GeminiUnifiedReplyHook, text: String): List<MealType> {
        val seen = mutableListOf<ChatEvent>()
        // Dispatchers.Unconfined runs the dispatched handlers inline, so seen is complete when
        // runBlocking returns.
        val dispatcher = ChatHookDispatcher(CoroutineScope(Dispatchers.Unconfined))
        dispatcher.register(object : ChatHook {
            override suspend fun handle(event: ChatEvent, dispatcher: ChatHookDispatcher) { seen += event }
        })
        runBlocking { hook.handle(ChatEvent.UserMessageSubmitted(ChatMessage(role = ChatRole.user, text = text)), dispatcher) }
        val regen = seen.filterIsInstance<ChatEvent.MealsRegenRequested>()
        // Allows at most one event, and no event of any other kind.
        assertTrue(regen.size <= 1 && seen.size == regen.size)
        // The event's reason must be the message text; no event yields an empty list.
        return regen.singleOrNull()?.also { assertEquals(text, it.reason) }?.mealTypes.orEmpty()
    }

    @Test
    fun mealIntentNeedsAChangeWordAndAMeal() {
        val app = rule.app
        val hook = GeminiUnifiedReplyHook(app, app.chatSession, app.memoryStore, app.geminiClient)
        val b = MealType.BREAKFAST; val l = MealType.LUNCH; val d = MealType.DINNER; val s = MealType.SNACK
        // Expected types are listed in BREAKFAST, LUNCH, DINNER, SNACK order. A general menu
        // phrase means all three main meals, while a named meal narrows it: 换个菜单，早饭清淡点 gives
        // breakfast only. A meal without a change word, or a change word without a meal, gives
        // nothing.
        mapOf(
            "换早餐" to listOf(b),
            "调整午饭和晚饭" to listOf(l, d),
            "晚餐和早饭都换掉" to listOf(b, d),
            "中午另外加点零食" to listOf(l, s),
            "重新 菜单" to listOf(b, l, d),
            "全部换一遍" to listOf(b, l, d),
            "换个菜单，早饭清淡点" to listOf(b),
            "早餐吃了鸡蛋" to emptyList(),
            "帮我调整一下训练计划" to emptyList(),
        ).forEach { (text, types) -> assertEquals(text, types, regenFor(hook, text)) }
    }

    /**
     * Stops the backend stand-in (so nothing else is bound to the API port), answers
     * gemini/chat/stream there with [replies] in turn (HTTP status, SSE body), keeping each request
     * body, and starts the stand-in again after [block].
     */
    private fun scriptedStream(vararg replies: Pair<Int, String>, block: (bodies: List<JsonObject>) -> Unit) {
        // Synchronised because the server's handler threads append while the test thread reads.
        val bodies = java.util.Collections.synchronizedList(mutableListOf<JsonObject>())
        val queue = ArrayDeque(replies.toList())
        backend.stop()
        // Binds to loopback on the port taken from API_BASE_URL, so the app's requests arrive
        // here.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.API_BASE_URL).port), 0)
        server.createContext("/api/v1/gemini/chat/stream") { ex ->
            bodies += Json.parseToJsonElement(ex.requestBody.readBytes().toString(Charsets.UTF_8)).jsonObject
            // Each request takes the next reply in arrival order; replies are not matched by
            // content.
            val (status, body) = synchronized(queue) { queue.removeFirst() }
            ex.responseHeaders.set("Content-Type", "text/event-stream")
            // A length of -1 means no body, and 0 means chunked, so a body of any length can
            // follow.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else 0)
            if (body.isNotEmpty()) ex.responseBody.write(body.toByteArray())
            ex.close()
        }
        server.start()
        // Always stops the server and restarts the backend, even if block throws.
        try { block(bodies) } finally { server.stop(0); backend.start() }
    }

    /**
     * Ends every frame with a blank line, as SSE requires: sse("a", "b") is "a\n\nb\n\n".
     */
    private fun sse(vararg frames: String) = frames.joinToString("") { "$it\n\n" }

    /**
     * Returns the newest message's text, which is the assistant bubble once thinking ends.
     */
    private fun reply(app: AppViewModel, text: String): String {
        rule.runOnIdle { app.chatSession.sendUser(text) }
        awaitReply(app)
        return app.chatSession.messages.value.last().text
    }

    @Test
    fun streamFramesFillTheBubble() {
        val app = openChat("13800000705")
        scriptedStream(
            200 to sse(": keep-alive", "data: {\"thinking\":true,\"elapsed\":1200}", "data: {\"delta\":\"多吃\"}",
                "data: not json", "data: {\"delta\":\"蔬菜\"}", "data: {\"done\":true}", "data: [DONE]", "data: {\"delta\":\"！\"}"),
            200 to sse("data: {\"delta\":\"草稿\"}", "data: {\"done\":true,\"content\":\"完整的回复\"}"),
            200 to sse("data: {\"delta\":\"半句\"}", "data: {\"error\":\"模型超时\"}", "data: {\"delta\":\"后面\"}"),
        ) {
            // The comment line, the thinking frame and the non-JSON line add nothing, and text
            // stops at the done frame: the "！" after [DONE] is not appended.
            assertEquals("多吃蔬菜", reply(app, "晚饭吃什么"))
            // A done frame with content replaces the streamed draft.
            assertEquals("完整的回复", reply(app, "再说一遍"))
            // An error frame ends the stream; its message is shown with the 出错了： prefix, and the
            // later delta is dropped.
            assertEquals("出错了：模型超时", reply(app, "还有呢"))
        }
        // Successful streams leave login and membership untouched, unlike 401 and 402 in the next
        // test.
        assertTrue(app.isLoggedIn && app.isMember)
    }

    @Test
    fun aRejectedStreamAsksForMembershipOrLoginAgain() {
        val app = openChat("13800000706")
        // Answers 402 and then 401, each with an empty body.
        scriptedStream(402 to "", 401 to "") {
            reply(app, "晚饭吃什么")
            // A 402 clears membership and opens the paywall but keeps the login.
            assertTrue(app.isPaywallShowing.value)
            assertFalse(app.isMember)
            assertTrue(app.isLoggedIn)
            rule.onNodeWithText("会员已过期，请开通继续使用").assertExists()
            rule.runOnIdle { app.dismissPaywall() }

            reply(app, "晚饭吃什么")
            // A 401 signs the user out, clears the token and opens the login sheet.
            assertTrue(app.isLoginSheetShowing.value)
            assertFalse(app.isLoggedIn)
            assertNull(LocalStore.token)
            rule.onNodeWithText("登录 / 注册").assertExists()
            rule.onNodeWithText("登录已过期，请重新登录").assertExists()
        }
    }

    @Test
    fun theSystemPromptLeadsTheNewestTwentyMessages() {
        val app = openChat("13800000707")
        runBlocking {
            app.memoryStore.addAll(listOf(MemoryEntry(category = MemoryCategory.allergy, content = "不吃香菜", avoidKeywords = listOf("香菜"))))
        }
        // Twenty-four messages from 第1条 to 第24条, with odd numbers from the user and even numbers
        // from the assistant.
        val earlier = (1..24).map { ChatMessage(role = if (it % 2 == 1) ChatRole.user else ChatRole.assistant, text = "第${it}条") }
        rule.runOnIdle {
            LocalStore.saveChatMessages(earlier, LocalStore.userId!!)
            // Stored directly, then reloaded so the session holds them as history.
            app.chatSession.reloadForScope()
        }
        scriptedStream(200 to sse("data: {\"done\":true,\"content\":\"好\"}")) { bodies ->
            send("第25条")
            awaitReply(app)
            val sent = bodies.single()["messages"]!!.jsonArray.map { it.jsonObject }
            fun JsonObject.s(key: String) = this[key]!!.jsonPrimitive.content
            val profile = app.localProfile.value!!
            assertEquals("system", sent[0].s("role"))
            val system = sent[0].s("content")
            // assertTrue's message is the whole prompt, so a failure shows what was sent.
            assertTrue(system, "用户画像：身高 170cm，体重 65.0kg，目标 减脂，每日目标 ${profile.dailyCalorieTarget} kcal。" in system)
            assertTrue(system, "- [忌口] 不吃香菜" in system)
            // The newest twenty are 第6条 to 第24条 (19 messages) plus the new 第25条, hence drop(5);
            // the system message precedes them.
            val expected = (earlier.drop(5).map { it.role.name to it.text }) + ("user" to "第25条")
            assertEquals(expected, sent.drop(1).map { it.s("role") to it.s("content") })
        }
    }

    @Test
    fun aThrowingHookDoesNotStopTheOthers() {
        val seen = mutableListOf<String>()
        fun hook(name: String, fail: Boolean = false) = object : ChatHook {
            override suspend fun handle(event: ChatEvent, dispatcher: ChatHookDispatcher) {
                seen += name
                // error throws IllegalStateException out of this hook's handle.
                if (fail) error("$name failed")
            }
        }
        val dispatcher = ChatHookDispatcher(CoroutineScope(Dispatchers.Unconfined))
        val broken = hook("broken", fail = true)
        dispatcher.register(hook("first"))
        dispatcher.register(broken)
        dispatcher.register(hook("last"))
        val event = ChatEvent.MealsRegenRequested(listOf(MealType.LUNCH), null)
        runBlocking { dispatcher.dispatch(event) }
        // All three ran in registration order, although the middle hook threw.
        assertEquals(listOf("first", "broken", "last"), seen)
        seen.clear()
        // Unregisters by the same instance that was registered.
        dispatcher.unregister(broken)
        runBlocking { dispatcher.dispatch(event) }
        assertEquals(listOf("first", "last"), seen)
    }

    @Test
    fun sendingNeedsLoginFirstThenMembership() {
        val app = rule.startOnboarded()
        rule.onNodeWithText("AI 教练").performClick()
        // Without a login, sending opens the login sheet and not the paywall.
        send("换早餐")
        assertTrue(app.isLoginSheetShowing.value)
        assertFalse(app.isPaywallShowing.value)
        rule.runOnIdle { app.dismissLogin() }
        rule.onNodeWithText("换早餐").assertExists() // the draft stays in the field

        // Signs in without membership; the draft is still in the field, so tapping 发送 alone
        // resends it.
        rule.loginAs("13800000708")
        rule.onNodeWithContentDescription("发送").performClick()
        assertTrue(app.isPaywallShowing.value)
        assertFalse(app.isLoginSheetShowing.value)
        // A refused send adds no message and starts no thinking state.
        assertTrue(app.chatSession.messages.value.isEmpty())
        rule.onNodeWithText("思考中…").assertDoesNotExist()
    }
}
