/*
 * Compose UI tests that drive MainActivity under Robolectric on a tall 411×2400 dp screen, plus a
 * few checks on the record model that need no screen at all. Records are seeded through
 * app.appendRecord inside runOnIdle, so they are added on the UI thread between frames, and then
 * the tests assert on the texts the Today tab shows. The helpers build timestamps relative to
 * today, build food records whose items vary only by name and kcal, and build matchers for the
 * calendar strip's day buttons.
 */
package com.dortavia.aifit

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.FoodItem
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.ui.MainTab
import com.dortavia.aifit.ui.theme.DSColors
import java.util.Calendar
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Today tab: days on the calendar strip, the nutrition card, the day's records and the AI menu. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class TodayTabTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = rule.app

    /** [hour]:[minute] local time, [days] from today. */
    private fun at(days: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        // The day offset is applied before the time is set, and Calendar carries it across month
        // and year ends. For example, at(-1, 23, 59) is yesterday at 23:59:00.000. Seconds and
        // milliseconds are zeroed, so two calls with the same arguments give equal values.
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Every item is 100 g with fixed macros (10 g protein, 20 g carbs, 5 g fat); only the name and
     * kcal come from the pairs. The meal type is always LUNCH, and occurredAt equals createdAt.
     */
    private fun food(at: Long, vararg items: Pair<String, Int>) = Record(
        type = RecordType.food, source = RecordSource.text, occurredAt = at, createdAt = at, mealType = MealType.LUNCH,
        foodItems = items.map { (name, kcal) -> FoodItem(name = name, amountG = 100.0, amountDisplay = "100g", kcal = kcal, proteinG = 10.0, carbG = 20.0, fatG = 5.0) },
    )

    /** The calendar strip's button for the day [days] from today: its weekday and day of month. */
    private fun dayButton(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.let {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the
        // seven-character string that starts on Sunday. The weekday label and the day-of-month
        // must both match the same clickable node.
        hasClickAction() and hasText("日一二三四五六"[it.get(Calendar.DAY_OF_WEEK) - 1].toString()) and
            hasText(it.get(Calendar.DAY_OF_MONTH).toString())
    }

    /**
     * When a text appears more than once, for example in the list and again in an opened detail,
     * the last match is clicked. waitForIdle lets recomposition settle before the next lookup.
     */
    private fun click(text: String) {
        rule.onAllNodesWithText(text).onLast().performClick()
        rule.waitForIdle()
    }

    @Test
    fun yesterdaysRecordShowsInTheCardAndGoesWhenDeleted() {
        rule.startOnboarded()
        val target = app.localProfile.value!!.dailyCalorieTarget
        rule.runOnIdle { app.appendRecord(food(at(-1, 12), "米饭" to 200, "鸡胸肉" to 120)) }

        // On a Sunday yesterday sits on last week's page: swipe the strip back to it.
        if (rule.onAllNodes(dayButton(-1)).fetchSemanticsNodes().isEmpty()) {
            // The last scrollable node that contains today's button is taken as the strip, and
            // swiping right moves it back one week.
            rule.onAllNodes(hasScrollAction() and hasAnyDescendant(dayButton(0))).onLast().performTouchInput { swipeRight() }
        }
        rule.onNode(dayButton(-1)).performClick()
        // 320 is 200 + 120, the sum of the two seeded dishes.
        rule.onNodeWithText("320").assertExists()
        rule.onNodeWithText("还剩 ${target - 320} 大卡 ↓").assertExists()
        rule.onNodeWithText("+320").assertExists()

        // An edit: one more dish, saved.
        click("米饭 · 鸡胸肉")
        // The assertions below expect the added dish to count 100 kcal (320 → 420). With three
        // dishes, the title switches to the "first name 等 3 道菜" form.
        click("还有没识别到的？加一道")
        click("保存修改")
        rule.onNodeWithText("+420").assertExists()
        rule.onNodeWithText("还剩 ${target - 420} 大卡 ↓").assertExists()

        click("米饭 等 3 道菜")
        click("删除")
        rule.onNodeWithText("米饭 等 3 道菜").assertDoesNotExist()
        // With the only record deleted, the remaining amount is the full daily target.
        rule.onNodeWithText("还剩 $target 大卡 ↓").assertExists()
        rule.onNodeWithText("这一天没有记录").assertExists()
    }

    @Test
    fun theMonthViewShowsEachWeekdayOnceInItsHeader() {
        rule.startOnboarded()
        rule.onNodeWithContentDescription("展开").performClick()
        rule.waitForIdle()
        // Each one-character weekday label must be on exactly one node once the month view is
        // open. The failure message names the label that broke the rule.
        for (name in "日一二三四五六") assertEquals("$name", 1, rule.onAllNodesWithText("$name").fetchSemanticsNodes().size)
    }

    /** More burned than eaten: the ring stays empty instead of running backwards from the top. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aNegativeNetLeavesTheRingEmpty() {
        rule.startOnboarded()
        rule.runOnIdle {
            // A 500 kcal exercise at today's 00:00 with no food gives a net of -500.
            app.appendRecord(Record(type = RecordType.exercise, source = RecordSource.text, occurredAt = at(0, 0), createdAt = at(0, 0),
                exerciseItems = listOf(ExerciseItem(name = "跑步", estimatedKcalBurned = 500))))
        }
        rule.waitForIdle()
        // fetchSemanticsNode fails unless exactly one node matches, so this also checks that each
        // label appears once.
        val net = rule.onNodeWithText("-500").fetchSemanticsNode().boundsInWindow
        val target = rule.onNodeWithText("/ ${app.localProfile.value!!.dailyCalorieTarget} kcal").fetchSemanticsNode().boundsInWindow
        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode makes the drawn bitmap hold real rendered pixels.
        root.draw(Canvas(bitmap))
        // On the ring's stroke at its upper left (10:30), inside the arc a negative sweep would draw.
        val r = with(rule.density) { 59.dp.toPx() } * 0.7071f
        val pixel = bitmap.getPixel(((net.left + net.right) / 2 - r).toInt(), ((net.top + target.bottom) / 2 - r).toInt())
        val arc = DSColors.avocado300.toArgb()
        // The R, G and B channels (shifts 16, 8 and 0) are compared with the arc colour, and the
        // summed absolute difference must exceed 60. A pixel exactly in the arc colour sums to 0
        // and fails.
        assertTrue(listOf(16, 8, 0).sumOf { abs((pixel shr it and 0xFF) - (arc shr it and 0xFF)) } > 60)
    }

    @Test
    fun aBodyRecordWithoutAReadingOpensInItsDetail() {
        rule.startOnboarded()
        // The body record has no bodyReading.
        rule.runOnIdle { app.appendRecord(Record(type = RecordType.body, source = RecordSource.text, occurredAt = at(0, 0), createdAt = at(0, 0))) }
        click("体重")
        rule.onNodeWithText("精度 0.1kg", substring = true).assertExists()
    }

    @Test
    fun aiAdjustOnAMealFillsTheChatInput() {
        rule.startOnboarded()
        // The first meal of the sample menu is used, so the expected names come from the app's own
        // data and not from fixed strings.
        val meal = app.sampleMenu.value!!.meals.first()
        click(meal.dishName)
        rule.onNodeWithText("食材").assertExists()
        rule.onNodeWithText(meal.ingredients.first().name).assertExists()
        rule.onNodeWithText("做法").assertExists()
        rule.onNodeWithText(meal.cookingSteps.first().title).assertExists()

        click("AI 调整")
        assertEquals(MainTab.AI_CHAT, app.currentTab.value)
        // onNode requires exactly one node with a set-text action, which is the chat input.
        rule.onNode(hasSetTextAction()).assert(hasText("帮我调整一下「${meal.dishName}」这道菜，"))
    }

    @Test
    fun recordsOnMatchesTheCalendarDayAndEditsKeepNewestFirst() {
        // These are boundary cases around today: yesterday 23:59, today 00:00, today 23:59,
        // tomorrow 00:00, and the same day-of-year one year back at the current time.
        val late = food(at(-1, 23, 59), "夜宵" to 1)
        val lastYear = Calendar.getInstance().apply { val doy = get(Calendar.DAY_OF_YEAR); add(Calendar.YEAR, -1); set(Calendar.DAY_OF_YEAR, doy) }
        val records = listOf(food(lastYear.timeInMillis, "去年今日" to 1), late, food(at(0, 0), "零点" to 1),
            food(at(0, 23, 59), "深夜" to 1), food(at(1, 0), "明天" to 1))
        rule.runOnIdle { records.forEach(app::appendRecord) }
        // For a one-item food record, the subtitle is the item name.
        fun today() = app.recordsOn(at(0, 12)).map { it.subtitle }
        // Only the two records dated today match, newest first: 23:59 comes before 00:00. The one
        // from last year shares today's day-of-year but is excluded, so matching uses the full
        // date.
        assertEquals(listOf("深夜", "零点"), today())
        assertEquals(listOf("夜宵"), app.recordsOn(at(-1, 0)).map { it.subtitle })

        // Moved from last night to today's noon: it joins today in time order, newest first.
        rule.runOnIdle { app.updateRecord(late.copy(occurredAt = at(0, 12))) }
        assertEquals(listOf("深夜", "夜宵", "零点"), today())
        // An empty list of strings equals the empty record list, because List equality compares
        // elements only.
        assertEquals(emptyList<String>(), app.recordsOn(at(-1, 12)))
    }

    @Test
    fun totalKcalAndSubtitleFollowTheType() {
        val now = at(0, 12)
        // Each name becomes a 100 kcal item, so the expected total is 100 × the count.
        fun foods(vararg names: String) = food(now, *names.map { it to 100 }.toTypedArray())
        assertEquals(0 to "", foods().let { it.totalKcal to it.subtitle })
        assertEquals(100 to "米饭", foods("米饭").let { it.totalKcal to it.subtitle })
        assertEquals(200 to "米饭 · 青菜", foods("米饭", "青菜").let { it.totalKcal to it.subtitle })
        assertEquals(300 to "米饭 等 3 道菜", foods("米饭", "青菜", "鱼").let { it.totalKcal to it.subtitle })

        val run = Record(type = RecordType.exercise, source = RecordSource.text, occurredAt = now, createdAt = now,
            exerciseItems = listOf(ExerciseItem(name = "跑步", estimatedKcalBurned = 120), ExerciseItem(name = "深蹲", estimatedKcalBurned = 80)))
        // Exercise totals are negative sums of the burned kcal (120 + 80 → -200), and the names
        // are joined with " / ".
        assertEquals(-200 to "跑步 / 深蹲", run.totalKcal to run.subtitle)

        val body = Record(type = RecordType.body, source = RecordSource.text, occurredAt = now, createdAt = now, bodyReading = BodyReading(64.5))
        assertEquals(0 to "64.5 kg", body.totalKcal to body.subtitle)
        val report = Record(type = RecordType.report, source = RecordSource.photo, occurredAt = now, createdAt = now)
        assertEquals(0 to "体检报告", report.totalKcal to report.subtitle)
        // A report's subtitle is a fixed label until reportSummary is set, after which it shows
        // the summary.
        assertEquals("血脂偏高", report.copy(reportSummary = "血脂偏高").subtitle)
    }

    @Test
    fun dayRulesGateTheEntryTheEmptyStateAndTheMenu() {
        rule.startOnboarded()
        // This week's strip: every day up to tomorrow can be picked, none later.
        val weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        // The range covers Sunday to Saturday of the current week as offsets from today. On a
        // Wednesday (weekday 4) it is -3..3: offsets up to 1 must be enabled and 2 and 3 disabled.
        // On a Saturday it is -6..0, and tomorrow, which sits on the next page, is not checked.
        for (d in (1 - weekday)..(7 - weekday)) {
            rule.onNode(dayButton(d)).apply { if (d <= 1) assertIsEnabled() else assertIsNotEnabled() }
        }

        // Selects the day at 09:00 and checks whether the entry button, the empty-state text and
        // the AI menu are present. The failure message names both the day and the text.
        fun show(days: Int, entry: Boolean, empty: Boolean, menu: Boolean) {
            rule.runOnIdle { app.setSelectedDate(at(days, 9)) }
            rule.waitForIdle()
            for ((text, shown) in listOf("记一下" to entry, "这一天没有记录" to empty, "AI 食谱" to menu)) {
                assertEquals("day $days: $text", shown, rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty())
            }
        }
        show(-1, entry = true, empty = true, menu = false)
        show(0, entry = true, empty = false, menu = true)
        // Per these assertions, yesterday has no menu, today is not shown as empty, and tomorrow
        // allows no entry.
        show(1, entry = false, empty = false, menu = true)
    }
}
