/*
 * Drives MainActivity under Robolectric with Compose UI tests to check the account flows. These
 * cover logging in from the sheet, idle expiry on resume and on restart, token refresh, and the
 * order in which the login and membership gates appear. Each test uses its own phone number and
 * grants membership through backend.grantMembership where needed. Idle time is simulated by
 * rewriting LocalStore.lastActiveAt rather than waiting. Results are read both from the screen and
 * from AppViewModel and LocalStore state.
 */
package com.dortavia.aifit

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The login sheet, session expiry and the paywall, against the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the default 320x470 dp cuts the login sheet off
class AccountTest {
    /**
     * Launches MainActivity for each test; startOnboarded, loginAs and waitOnMain are called on
     * this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val day = 24 * 60 * 60 * 1000L
    /**
     * This text appears when no one is logged in; the expiry tests look for it after a logout.
     */
    private val loginPrompt = "手机号绑定后即可使用 AI 识别和定制菜单"

    /**
     * The value is discarded; the read is done only for its effect of touching backend before each
     * test.
     */
    @Before fun startBackend() { backend.port }

    /**
     * Returns a Boolean instead of asserting, so it can be polled in waitUntil and negated in
     * assertFalse.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNode needs exactly one match, so this relies on the sheet showing one text field per step.
     * The same call reaches the phone field first and the code field later.
     */
    private fun field() = rule.onNode(hasSetTextAction())

    /** The user leaves the app and comes back: MainActivity.onResume runs again. */
    private fun pauseAndResume() {
        // Going to STARTED pauses the activity, and going back to RESUMED runs onResume again,
        // which the expiry and refresh tests depend on.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    /**
     * Keeps the last six characters of the dev-mode hint, so the code must end that text.
     */
    private fun shownDevCode(): String = rule.onNodeWithText("开发模式验证码", substring = true)
        .fetchSemanticsNode().config[SemanticsProperties.Text].first().text.takeLast(6)

    @Test
    fun loginFromTheSheetSwitchesToTheUsersScope() {
        val phone = "15800080001"
        // An existing member with a profile stored from another device.
        runBlocking {
            // Before the app starts, this phone gets a 181 cm profile on the server. Login must
            // therefore replace the local 170 cm profile with it.
            val first = ApiClient.login(phone, ApiClient.sendCode(phone).devCode!!)
            ApiClient.upsertProfile(first.accessToken, 181.0, 80.0, FitnessGoal.GAIN_MUSCLE)
        }
        backend.grantMembership(phone)
        val app = rule.startOnboarded(170.0, 65.0, FitnessGoal.LOSE_FAT)
        val now = System.currentTimeMillis()
        // Guest data is added here: a weight record, a chat message and a memory entry. After
        // login all three must be gone.
        rule.runOnIdle {
            app.appendRecord(Record(type = RecordType.body, source = RecordSource.manual, occurredAt = now,
                createdAt = now, bodyReading = BodyReading(64.0)))
            app.chatSession.appendAssistant("游客时的消息")
        }
        runBlocking { app.memoryStore.addAll(listOf(MemoryEntry(category = MemoryCategory.taste, content = "不吃香菜"))) }

        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("登录 / 注册").performClick()
        field().performTextInput(phone)
        rule.onNodeWithText("发送验证码").performClick()
        rule.waitUntil(10_000) { shows("开发模式验证码", substring = true) }
        field().performTextInput(shownDevCode())
        rule.onNodeWithText("登录").performClick()
        // Waits until membership is known, the sheet has closed and guest memory is cleared before
        // asserting the rest.
        rule.waitOnMain { app.isMember && !app.isLoginSheetShowing.value && app.memoryStore.entries.value.isEmpty() }

        assertTrue(app.isLoggedIn)
        assertEquals(181.0, app.localProfile.value!!.heightCm, 0.0)
        assertEquals(FitnessGoal.GAIN_MUSCLE, app.localProfile.value!!.goal)
        assertTrue(app.records.value.isEmpty())
        assertTrue(app.chatSession.messages.value.isEmpty())
        assertNotNull(LocalStore.loadMenu(LocalStore.userId!!))
        rule.onNodeWithText("已登录").assertExists()
    }

    @Test
    fun sheetTakesOnlyAFullPhoneAndCodeAndShowsAWrongCodesError() {
        val phone = "15800080002"
        val app = rule.startOnboarded()
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("登录 / 注册").performClick()
        // A phone number containing a non-digit keeps the send button disabled; eleven digits
        // enable it.
        field().performTextInput("1580008000x")
        rule.onNodeWithText("发送验证码").assertIsNotEnabled()
        field().performTextReplacement(phone)
        rule.onNodeWithText("发送验证码").assertIsEnabled().performClick()
        rule.waitUntil(10_000) { shows("开发模式验证码", substring = true) }
        // Picks a six-digit code that is sure to differ from the real one.
        val wrong = if (shownDevCode() == "000000") "111111" else "000000"
        // Five digits keep login disabled; the full six enable it.
        field().performTextInput(wrong.take(5))
        rule.onNodeWithText("登录").assertIsNotEnabled()
        field().performTextReplacement(wrong)
        rule.onNodeWithText("登录").assertIsEnabled().performClick()
        rule.waitUntil(10_000) { shows("验证码错误或已失效") }
        assertFalse(app.isLoggedIn)
        rule.onNodeWithText("输入验证码").assertExists()

        // Going back to the phone step keeps the entered number and clears the previous error.
        rule.onNodeWithText("重填手机号").performClick()
        rule.onNodeWithText("发送验证码").assertIsEnabled()
        rule.onNodeWithText(phone).assertExists()
        assertFalse(shows("验证码错误或已失效"))
    }

    @Test
    fun sevenIdleDaysLogOutOnReturn() {
        val app = rule.startOnboarded()
        rule.loginAs("15800080003")
        // This sets idleness to seven days plus one minute, just past the limit. On resume the app
        // must log out, drop the token and explain why in recordToast.
        LocalStore.lastActiveAt = System.currentTimeMillis() - 7 * day - 60_000
        pauseAndResume()
        assertFalse(app.isLoggedIn)
        assertNull(LocalStore.token)
        assertEquals("超过 7 天未活跃，请重新登录", app.recordToast.value)
        rule.onNodeWithText(loginPrompt).assertExists()
    }

    @Test
    fun sevenIdleDaysLogOutOnRestart() {
        rule.startOnboarded()
        rule.loginAs("15800080007")
        LocalStore.lastActiveAt = System.currentTimeMillis() - 7 * day - 60_000
        // A relaunched activity runs the same idle check, so the ViewModel obtained there is
        // already logged out.
        ActivityScenario.launch(MainActivity::class.java).use { restarted ->
            restarted.onActivity { assertFalse(ViewModelProvider(it)[AppViewModel::class.java].isLoggedIn) }
        }
        assertNull(LocalStore.token)
    }

    @Test
    fun returnRefreshesTheTokenAndAFailedRefreshLogsOut() {
        val phone = "15800080004"
        val app = rule.startOnboarded()
        rule.loginAs(phone)
        val before = app.accessToken.value
        backend.grantMembership(phone)
        // Six idle days stay under the limit, so resume refreshes the token instead of logging
        // out. The new token must also be stored in LocalStore.
        LocalStore.lastActiveAt = System.currentTimeMillis() - 6 * day
        pauseAndResume()
        rule.waitOnMain { app.accessToken.value != before && app.isMember }
        assertTrue(app.isLoggedIn)
        assertEquals(app.accessToken.value, LocalStore.token)
        assertFalse(app.isLoginSheetShowing.value)

        // With this refresh token, the next resume's refresh fails, as the wait below shows, and
        // the app logs out with the expired-login message.
        LocalStore.refreshToken = "rt_revoked"
        pauseAndResume()
        rule.waitOnMain { !app.isLoggedIn }
        assertEquals("登录已过期，请重新登录", app.recordToast.value)
        rule.onNodeWithText(loginPrompt).assertExists()
    }

    @Test
    fun gatesAskForLoginBeforeMembership() {
        val phone = "15800080005"
        val app = rule.startOnboarded()
        var ran = 0
        // Logged out: the paywall's button and the membership gate both lead to login.
        rule.runOnIdle { app.showPaywall() }
        rule.onNodeWithText("立即开通 · ¥79").performClick()
        rule.runOnIdle {
            assertFalse(app.isPaywallShowing.value)
            assertTrue(app.isLoginSheetShowing.value)
            app.dismissLogin()
            app.requireMembership { ran++ }
            assertTrue(app.isLoginSheetShowing.value)
            assertFalse(app.isPaywallShowing.value)
            app.dismissLogin()
        }
        rule.loginAs(phone)
        rule.runOnIdle {
            // Logged in but not a member: requireLogin runs its block, making ran 1.
            // requireMembership shows the paywall and skips its block.
            app.requireLogin { ran++ }
            app.requireMembership { ran += 10 }
            assertEquals(1, ran)
            assertTrue(app.isPaywallShowing.value)
            assertFalse(app.isLoginSheetShowing.value)
            app.dismissPaywall()
        }
        // Once membership is granted on the server, refreshMembership picks it up. The gated block
        // then runs, making ran 11.
        backend.grantMembership(phone)
        rule.runOnIdle { app.refreshMembership() }
        rule.waitOnMain { app.isMember }
        rule.runOnIdle { app.requireMembership { ran += 10 } }
        assertEquals(11, ran)
    }

    @Test
    fun paywallShowsTheUnpaidAnswerAndMembershipStaysOff() {
        val app = rule.startOnboarded()
        rule.loginAs("15800080006")
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithText("未开通 · 去开通").performClick()
        // Taking element [0] tolerates a plan name appearing more than once on screen.
        listOf("免费试用 3 天", "月度会员", "季度会员", "年度会员").forEach { rule.onAllNodesWithText(it)[0].assertExists() }
        // Before any plan is tapped, the buy button shows ¥79. Picking the monthly plan changes it
        // to ¥19.9.
        rule.onNodeWithText("立即开通 · ¥79").assertExists()
        rule.onNodeWithText("月度会员").performClick()
        rule.onNodeWithText("立即开通 · ¥19.9").performClick()
        // The server refuses the purchase for an unpaid account. The paywall stays open,
        // membership stays off, and the button can be pressed again.
        rule.waitUntil(10_000) { shows("需要开通会员才能使用") }
        rule.waitForIdle()
        assertFalse(app.isMember)
        assertTrue(app.isPaywallShowing.value)
        rule.onNodeWithText("立即开通 · ¥19.9").assertIsEnabled()
    }
}
