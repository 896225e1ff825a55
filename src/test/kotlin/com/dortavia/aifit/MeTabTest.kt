/*
 * Drives the Me tab of a running MainActivity under Robolectric and checks that its edits reach
 * the AppViewModel, LocalStore, the encrypted memory repository and, once logged in, the server.
 * Each Compose test onboards with startOnboarded, signs in with loginAs against FakeBackend where
 * a session is needed, then clicks rows and sheets and asserts on both screen text and stored
 * state. Writes that finish later are polled with waitUntil instead of being read once. The second
 * class checks MemoryStore on its own, over an in-memory repository.
 */
package com.dortavia.aifit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.data.repository.EncryptedLocalMemoryRepository
import com.dortavia.aifit.data.repository.MemoryRepository
import com.dortavia.aifit.data.repository.MemoryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Me tab's profile edits, memory modules and reset, driven through its own rows and sheets. */
@RunWith(AndroidJUnit4::class)
class MeTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun weightEditedGivesANewTargetAndAMenuAvoidingRememberedKeywords() {
        // Onboarding as 170 cm and 65 kg with LOSE_FAT fixes the inputs that the calorie
        // arithmetic further down starts from.
        val app = rule.startOnboarded(170.0, 65.0, FitnessGoal.LOSE_FAT)
        backend.port // the stand-in answers the login and the profile sync
        rule.loginAs("13900000001")
        // The memories are added after loginAs has returned. The second one's expiresAt lies a day
        // in the past, so only the allergy entry's 牛奶 is still active.
        runBlocking {
            app.memoryStore.addAll(listOf(
                MemoryEntry(category = MemoryCategory.allergy, content = "乳糖不耐", avoidKeywords = listOf("牛奶")),
                MemoryEntry(category = MemoryCategory.health, content = "术后恢复", avoidKeywords = listOf("鸡胸肉"),
                    expiresAt = System.currentTimeMillis() - day),
            ))
        }
        rule.onNodeWithText("我的").performClick()

        // Opening the height ruler and confirming keeps the height as it was.
        rule.onNodeWithText("身高").performClick()
        rule.onNodeWithText("确认").performClick()
        rule.waitForIdle()
        // The zero delta checks that confirming without a drag does not shift the height, not even
        // by one step.
        assertEquals(170.0, app.localProfile.value!!.heightCm, 0.0)

        rule.onNodeWithText("体重").performClick()
        rule.onNodeWithText("65.0").assertExists()
        // The horizontal scroll axis tells the ruler apart from the tab's vertical scrolling.
        rule.onNode(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))
            .performTouchInput {
                // Touch slop is used up before any scrolling starts. The rest is five 12 dp cells
                // plus 3 dp, so the ruler settles five steps on, and at 0.1 kg a cell that takes
                // 65.0 to 65.5.
                val px = viewConfiguration.touchSlop + (5 * 12 + 3).dp.toPx()
                down(center)
                // Ten slow 100 ms moves end without a fling, and moving left raises the value.
                repeat(10) { moveBy(Offset(-px / 10, 0f), 100) }
                up()
            }
        rule.onNodeWithText("65.5").assertExists()
        rule.onNodeWithText("确认").performClick()
        rule.waitForIdle()

        // 10·65.5 + 6.25·170 − 228 = 1489.5; ×1.375 ×0.8 = 1638.45
        assertEquals(65.5, app.localProfile.value!!.weightKg, 1e-9)
        // The 1638.45 from the comment above is saved in the profile as 1638.
        assertEquals(1638, LocalStore.loadProfile()!!.dailyCalorieTarget)
        rule.onNodeWithText("1638 kcal").assertExists()
        rule.onNodeWithText("今日").performClick()
        rule.onNodeWithText("/ 1638 kcal").assertExists()
        // 牛奶 swaps breakfast; the expired entry's 鸡胸肉 no longer counts.
        assertEquals(listOf("山药小米粥配蒸蛋", "香煎鸡胸配西兰花", "三文鱼土豆沙拉"), app.sampleMenu.value!!.meals.map { it.dishName })
        rule.onNodeWithText("山药小米粥配蒸蛋").assertExists()
        // Synced to the server while logged in.
        val token = app.accessToken.value!!
        // The profile reaches the server asynchronously, so the test polls FakeBackend for up to
        // 10 s. getProfile may return null, and the ?. check treats that as not yet synced.
        rule.waitUntil(10_000) { runBlocking { ApiClient.getProfile(token) }?.weightKg == 65.5 }
    }

    @Test
    fun memoryIsAddedInAPickedCategoryAndDeleted() {
        // There is no login here, so stored memories belong to the anonymous scope that is read
        // back below.
        val app = rule.startOnboarded()
        rule.onNodeWithText("我的").performClick()
        // performScrollTo brings 其他 into view first, since it may lie below the visible part of
        // the tab.
        rule.onNodeWithText("其他").performScrollTo().performClick()
        rule.onNodeWithText("常备").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("冰箱常备鸡蛋")
        rule.onNodeWithText("添加").performClick()
        // The field clears once the entry is stored.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("冰箱常备鸡蛋").fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("[常备]").assertExists()
        // A fresh repository reads what was persisted, independent of the store's in-memory list.
        val kept = runBlocking { EncryptedLocalMemoryRepository("anonymous").loadAll() }
        assertEquals(listOf(MemoryCategory.pantry to "冰箱常备鸡蛋"), kept.map { it.category to it.content })

        rule.onNodeWithContentDescription("删除").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("冰箱常备鸡蛋").assertDoesNotExist()
        // The in-memory list is empty right after idle. The encrypted copy is polled next because
        // it is written later.
        assertEquals(emptyList<MemoryEntry>(), app.memoryStore.entries.value)
        rule.waitUntil(5_000) { runBlocking { EncryptedLocalMemoryRepository("anonymous").loadAll() }.isEmpty() }
    }

    @Test
    fun resetClearsEverythingAndGoesBackToOnboarding() {
        val app = rule.startOnboarded()
        // The member flag has FakeBackend grant membership before login, and the 月度会员 label below
        // depends on that.
        rule.loginAs("13900000002", member = true)
        // The id is kept now because reset clears LocalStore.userId, yet the checks after the
        // reset still need to look inside this user's scope.
        val scope = LocalStore.userId!!
        rule.runOnIdle {
            app.appendRecord(Record(type = RecordType.report, source = RecordSource.text,
                occurredAt = System.currentTimeMillis(), createdAt = System.currentTimeMillis()))
            app.chatSession.appendAssistant("你好")
        }
        // This memory sits in the signed-in scope, which the reset must also erase.
        runBlocking { app.memoryStore.addAll(listOf(MemoryEntry(category = MemoryCategory.taste, content = "爱吃辣"))) }
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("月度会员", substring = true).assertExists()

        // The reset row sits low on the tab and opens a confirmation, where 重置 is pressed.
        rule.onNodeWithText("重置所有数据").performScrollTo().performClick()
        rule.onNodeWithText("重置").performClick()
        rule.waitForIdle()

        rule.onNodeWithText("开始").assertExists()
        assertNull(app.localProfile.value)
        assertNull(app.sampleMenu.value)
        assertEquals(emptyList<Record>(), app.records.value)
        assertEquals(emptyList<MemoryEntry>(), app.memoryStore.entries.value)
        assertFalse(app.isLoggedIn)
        assertFalse(app.isMember)
        assertNull(LocalStore.loadProfile())
        assertNull(LocalStore.token)
        assertNull(LocalStore.userId)
        // Records and the menu in the old scope are already gone here. Chat and memories are
        // polled instead, because they are cleared later.
        assertEquals(emptyList<Record>(), LocalStore.loadRecords(scope))
        assertNull(LocalStore.loadMenu(scope))
        rule.waitUntil(5_000) { LocalStore.loadChatMessages(scope).isEmpty() }
        rule.waitUntil(5_000) { runBlocking { EncryptedLocalMemoryRepository(scope).loadAll() }.isEmpty() }

        // With no profile there is nothing to update: still onboarding, nothing stored.
        rule.runOnIdle { app.updateProfile(weightKg = 80.0) }
        assertNull(app.localProfile.value)
        assertNull(LocalStore.loadProfile())
        rule.onNodeWithText("开始").assertExists()

        // Onboarded again, the Me tab shows a signed-out non-member, and new memories land in the
        // signed-out scope.
        rule.startOnboarded()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("登录 / 注册").assertExists()
        rule.onNodeWithText("未开通 · 去开通").assertExists()
        rule.waitForIdle()
        runBlocking { app.memoryStore.addAll(listOf(MemoryEntry(category = MemoryCategory.taste, content = "清淡"))) }
        rule.waitUntil(5_000) { runBlocking { EncryptedLocalMemoryRepository("anonymous").loadAll() }.map { it.content } == listOf("清淡") }
        assertEquals(emptyList<MemoryEntry>(), runBlocking { EncryptedLocalMemoryRepository(scope).loadAll() })
    }
}

/** MemoryStore and MemoryEntry rules (plain JUnit: the store over an in-memory repository). */
class MeTabMemoryRulesTest {
    /**
     * Holds whatever MemoryStore last handed to saveAll in a plain field, so tests can read the
     * persisted state directly.
     */
    private class ListRepository : MemoryRepository {
        var saved: List<MemoryEntry> = emptyList()
        override suspend fun loadAll() = saved
        override suspend fun saveAll(entries: List<MemoryEntry>) { saved = entries }
        override suspend fun clear() { saved = emptyList() }
    }

    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun storeDedupesByIdAndHidesExpiredEntries() = runBlocking {
        val repo = ListRepository()
        // Dispatchers.Unconfined runs the store's launched work on the calling thread, and this
        // repository never suspends, so repo.saved is current as soon as each call returns.
        val store = MemoryStore(repo, CoroutineScope(Dispatchers.Unconfined))
        val spicy = MemoryEntry(id = "a", category = MemoryCategory.taste, content = "不吃辣", avoidKeywords = listOf("辣椒"))
        val expired = MemoryEntry(id = "b", category = MemoryCategory.health, content = "感冒", avoidKeywords = listOf("冰饮"),
            expiresAt = System.currentTimeMillis() - 1)
        // Shares 辣椒 with the first entry, so the removal of duplicate keywords can be seen.
        val peanut = MemoryEntry(id = "c", category = MemoryCategory.allergy, content = "花生过敏", avoidKeywords = listOf("花生", "辣椒"))
        store.addAll(listOf(spicy, expired))
        // The copy with id a is ignored: the first version stays, as the next assertion shows.
        store.addAll(listOf(spicy.copy(content = "again"), peanut))

        // Expired entries are still listed and saved, in insertion order.
        assertEquals(listOf(spicy, expired, peanut), store.entries.value)
        assertEquals(listOf(spicy, expired, peanut), repo.saved)
        assertEquals(listOf(spicy, peanut), store.activeEntries)
        // Keywords come from active entries only, with duplicates dropped: 辣椒 once, then 花生, and
        // no 冰饮.
        assertEquals(listOf("辣椒", "花生"), store.activeAvoidKeywords)

        store.delete("a")
        assertEquals(listOf(expired, peanut), repo.saved)
        // A new store over the same repository reloads the list as it stood after the delete, so
        // the delete was saved.
        val reloaded = MemoryStore(repo, CoroutineScope(Dispatchers.Unconfined)).apply { reload() }
        assertEquals(listOf(expired, peanut), reloaded.entries.value)
    }

    @Test
    fun daysLeftAndExpiry() {
        val now = System.currentTimeMillis()
        fun entry(expiresAt: Long?) = MemoryEntry(category = MemoryCategory.health, content = "x", expiresAt = expiresAt)
        assertNull(entry(null).daysLeft)
        assertFalse(entry(null).isExpired)
        // 1.5 days left reads as 1, so partial days round down.
        assertEquals(1, entry(now + day + day / 2).daysLeft)
        assertEquals(6, entry(now + 7 * day - 60_000).daysLeft)
        assertFalse(entry(now + 60_000).isExpired)
        // A day past expiry gives 0, not −1.
        assertEquals(0, entry(now - day).daysLeft)
        assertTrue(entry(now - day).isExpired)
    }
}
