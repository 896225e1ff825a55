/*
 * Walks a new user through splash, welcome, gender, the height and weight rulers and the goal
 * choice. It then checks the profile, calorie target and three-meal sample menu the app builds,
 * and that a relaunch restores them. Two helpers drag the rulers and scroll Today, and the splash
 * and customising screens are passed by moving the Compose clock on 2.5 s. The rules classes check
 * NutritionCalculator, MenuGenerator and the LocalStore round trips directly, with worked numbers
 * and corrupt JSON.
 */
package com.dortavia.aifit

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.ChatRole
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.data.repository.MenuGenerator
import com.dortavia.aifit.data.repository.NutritionCalculator
import com.dortavia.aifit.ui.AppViewModel
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A new user onboards through the screens to Today; a second launch skips onboarding. */
@RunWith(AndroidJUnit4::class)
class OnboardingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** Drags a ruler slowly (no fling) by [cells] 12 dp cells; positive moves to higher values. */
    private fun dragRuler(index: Int, cells: Int) {
        // index picks a ruler by its order among scrollable nodes: 0 is height and 1 is weight on
        // the measurements screen.
        rule.onAllNodes(hasScrollAction())[index].performTouchInput {
            // The distance is touch slop plus |cells|·12 dp plus 3 dp, signed by direction. For
            // example, cells = 3 gives slop + 39 dp.
            val px = (viewConfiguration.touchSlop + (abs(cells) * 12 + 3).dp.toPx()) * (if (cells > 0) 1 else -1)
            down(center)
            // Ten slow moves avoid a fling, and the negated x means positive cells drag left,
            // towards higher values.
            repeat(10) { moveBy(Offset(-px / 10, 0f), 100) }
            up()
        }
        rule.waitForIdle()
    }

    /**
     * Today's list is found by its vertical scroll axis. performScrollToNode scrolls until a node
     * containing the text is reached, so dishes below the fold can be checked.
     */
    private fun scrollTodayTo(text: String) = rule.onNode(
        hasScrollToNodeAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange),
    ).performScrollToNode(hasText(text, substring = true))

    @Test
    fun newUserOnboardsThroughTheScreensToTodaysTargetAndMenu() {
        // Moves the clock past the splash.
        rule.mainClock.advanceTimeBy(2_500)
        rule.onNodeWithText("开始").performClick()
        rule.onNodeWithText("女生").performClick()
        rule.onNodeWithText("继续").performClick()

        // The rulers open on the starting values, not one step below them.
        rule.onNodeWithText("170").assertExists()
        rule.onNodeWithText("65.0").assertExists()
        // Out and back to the starting value: the ruler reports against the current value.
        dragRuler(0, 3)
        rule.onNodeWithText("173").assertExists()
        dragRuler(0, -3)
        rule.onNodeWithText("170").assertExists()
        // Five cells each: height goes 170 → 175 at 1 cm a cell, and weight 65.0 → 65.5 at 0.1 kg
        // a cell.
        dragRuler(0, 5)
        dragRuler(1, 5)
        rule.onNodeWithText("175").assertExists()
        rule.onNodeWithText("65.5").assertExists()
        // 65.5 / 3.0625 = 21.39, shown to one decimal.
        rule.onNodeWithText("21.4").assertExists() // BMI 65.5 / 1.75²
        rule.onNodeWithText("继续").performClick()

        // 增肌 is the choice asserted below as FitnessGoal.GAIN_MUSCLE.
        rule.onNodeWithText("增肌").performClick()
        rule.onNodeWithText("开始定制").performClick()
        // The customising screen stays until the clock moves on 2.5 s.
        rule.onNodeWithText("正在为你定制").assertExists()
        rule.mainClock.advanceTimeBy(2_500)
        rule.waitForIdle()

        val profile = rule.app.localProfile.value!!
        assertEquals(175.0, profile.heightCm, 0.0)
        assertEquals(65.5, profile.weightKg, 1e-9)
        assertEquals(FitnessGoal.GAIN_MUSCLE, profile.goal)
        // 10·65.5 + 6.25·175 − 150 − 78 = 1520.75; ×1.375 ×1.1 = 2300.13
        assertEquals(2300, profile.dailyCalorieTarget)
        // 2300.13 shows as the whole number 2300.
        rule.onNodeWithText("/ 2300 kcal").assertExists()
        // 30 % / 40 % / the rest: 690 + 920 + 690, each with its own macro shares.
        listOf(
            "燕麦牛奶蛋杯" to "690 kcal · 蛋白 43g · 碳水 86g · 脂肪 19g",
            "香煎鸡胸配西兰花" to "920 kcal · 蛋白 80g · 碳水 92g · 脂肪 25g",
            "三文鱼土豆沙拉" to "690 kcal · 蛋白 51g · 碳水 69g · 脂肪 23g",
        ).forEach { (dish, line) ->
            scrollTodayTo(dish)
            // Matching each dish and its exact line ties the calories and macros to that meal.
            rule.onNodeWithText(dish).assertExists()
            rule.onNodeWithText(line).assertExists()
        }
    }

    @Test
    fun secondLaunchSkipsOnboardingWithTheSameProfileMenuAndRecords() {
        val first = rule.startOnboarded(172.0, 70.0, FitnessGoal.MAINTAIN)
        val record = Record(type = RecordType.body, source = RecordSource.text, occurredAt = System.currentTimeMillis(),
            createdAt = System.currentTimeMillis(), bodyReading = BodyReading(70.0))
        rule.runOnIdle { first.appendRecord(record) }
        // The menu is captured before the activity is destroyed, to compare after relaunch.
        val menu = first.sampleMenu.value!!

        rule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        val second = ActivityScenario.launch(MainActivity::class.java)
        var app: AppViewModel? = null
        second.onActivity { app = ViewModelProvider(it)[AppViewModel::class.java] }
        // A different view model instance shows that the data below came back from storage, not
        // from memory kept alive.
        assertTrue(app !== first)
        rule.mainClock.advanceTimeBy(2_500)
        rule.waitForIdle()

        rule.onNodeWithText("今日进度").assertExists()
        // No 开始 button means onboarding was skipped.
        assertEquals(0, rule.onAllNodesWithText("开始").fetchSemanticsNodes().size)
        assertEquals(first.localProfile.value, app!!.localProfile.value)
        assertEquals(menu, app!!.sampleMenu.value)
        assertEquals(listOf(record), app!!.records.value)
        // The body record's 70 kg becomes the single (time, kg) point of the weight trend.
        assertEquals(listOf(record.occurredAt to 70.0), app!!.insights.value.weightTrend)
        rule.onNodeWithText("/ ${menu.totalCalories} kcal").assertExists()
        // The rule does not own this second scenario, so it is closed here.
        second.close()
    }
}

/** The rules onboarding rests on: daily targets per goal and the sample menu made for them. */
class OnboardingRulesTest {
    @Test
    fun targetsPerGoal() {
        // 170 cm, 65 kg: BMR 1484.5, TDEE 2041.19; lose ×0.8, gain ×1.1, maintain ×1.
        assertEquals(NutritionCalculator.Targets(1633, 143, 143, 54),
            NutritionCalculator.calculate(170.0, 65.0, FitnessGoal.LOSE_FAT))
        // 2041.19 × 1.1 = 2245.31 → 2245, and lose-fat's 2041.19 × 0.8 = 1632.95 gave 1633, so the
        // target is rounded to nearest, not cut off.
        assertEquals(NutritionCalculator.Targets(2245, 168, 281, 50),
            NutritionCalculator.calculate(170.0, 65.0, FitnessGoal.GAIN_MUSCLE))
        assertEquals(NutritionCalculator.Targets(2041, 128, 255, 57),
            NutritionCalculator.calculate(170.0, 65.0, FitnessGoal.MAINTAIN))
    }

    @Test
    fun menuSplitsThirtyFortyAndTheRest() {
        // An odd total shows the split: 30 % of 1999 = 599.7 → 599 and 40 % = 799.6 → 799, while
        // dinner takes the remaining 601, so the meals sum exactly.
        val menu = MenuGenerator.generate(1999)
        assertEquals(listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER), menu.meals.map { it.type })
        assertEquals(listOf(599, 799, 601), menu.meals.map { it.calories })
        assertEquals(1999, menu.totalCalories)
        assertTrue(menu.isLocalSample)
    }

    @Test
    fun avoidKeywordSwapsOnlyTheMealsThatHoldIt() {
        // 牛奶 is in breakfast's ingredients; 冰水 only in lunch's and dinner's cooking steps; "" matches nothing.
        val milk = MenuGenerator.generate(2000, listOf("牛奶", ""))
        // Only breakfast is swapped, and each meal keeps its calorie share.
        assertEquals(listOf("山药小米粥配蒸蛋", "香煎鸡胸配西兰花", "三文鱼土豆沙拉"), milk.meals.map { it.dishName })
        assertEquals(listOf(600, 800, 600), milk.meals.map { it.calories })
        val ice = MenuGenerator.generate(2000, listOf("冰水"))
        // 冰水 swaps lunch and dinner only, and the total stays 2000.
        assertEquals(listOf("燕麦牛奶蛋杯", "清蒸鸡胸配时蔬", "番茄豆腐蔬菜汤"), ice.meals.map { it.dishName })
        assertEquals(2000, ice.totalCalories)
        // An empty keyword leaves the menu exactly as with no keywords.
        assertEquals(MenuGenerator.generate(2000).meals, MenuGenerator.generate(2000, listOf("")).meals)
    }
}

/** LocalStore round trips (Robolectric: SharedPreferences). */
@RunWith(AndroidJUnit4::class)
class OnboardingStoreTest {
    /**
     * The test writes raw strings into this file under LocalStore's keys, to see how it reads
     * corrupt data.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("fitmeal_prefs", Context.MODE_PRIVATE)

    @Test
    fun valuesRoundTripPerScopeAndBadJsonReadsAsEmpty() {
        val profile = LocalProfile(175.0, 65.5, FitnessGoal.LOSE_FAT, 1700, 149, 149, 57)
        LocalStore.saveProfile(profile)
        assertEquals(profile, LocalStore.loadProfile())
        val menu = MenuGenerator.generate(1700)
        LocalStore.saveMenu(menu, "u1")
        assertEquals(menu, LocalStore.loadMenu("u1"))
        assertNull(LocalStore.loadMenu("anonymous"))
        val record = Record(type = RecordType.report, source = RecordSource.text, occurredAt = 1L, createdAt = 2L)
        LocalStore.saveRecords(listOf(record), "u1")
        assertEquals(listOf(record), LocalStore.loadRecords("u1"))
        assertEquals(emptyList<Record>(), LocalStore.loadRecords("anonymous"))

        // Truncated JSON, non-JSON, an array where an object is expected and an object where a
        // list is expected.
        prefs.edit()
            .putString("fitmeal.localProfile", "{\"heightCm\":")
            .putString("fitmeal.records.u1", "not json")
            .putString("fitmeal.sampleMenu.u1", "[]")
            .putString("fitmeal.chatMessages.u1", "{}")
            .commit()
        // Every corrupt value reads as null or empty instead of throwing.
        assertNull(LocalStore.loadProfile())
        assertEquals(emptyList<Record>(), LocalStore.loadRecords("u1"))
        assertNull(LocalStore.loadMenu("u1"))
        assertEquals(emptyList<ChatMessage>(), LocalStore.loadChatMessages("u1"))
    }

    @Test
    fun chatKeepsTheNewest200() {
        // 250 messages go in, and the oldest 50 are dropped.
        val messages = (1..250).map { ChatMessage(role = ChatRole.user, text = "m$it") }
        LocalStore.saveChatMessages(messages, "u1")
        assertEquals(messages.drop(50), LocalStore.loadChatMessages("u1"))
    }
}
