/*
 * Drives the capture sheet end to end under Robolectric, with a Compose rule on MainActivity and a
 * 411×1600 dp screen. Each test onboards, signs in, opens the sheet from an entry card, and feeds
 * it input in one of several ways: typed text, a quick chip, a shadowed speech recognizer, or an
 * answered camera or picker intent. It then checks the result card's text and the Record that
 * confirm reads back from app.records. The helpers all share the rule, and waitFor serves as the
 * synchronisation point after every asynchronous step. Error and cancel paths are reached by
 * stopping the backend or queueing delayed replies, and each test undoes what it changed in a
 * finally block.
 */
package com.dortavia.aifit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.ui.main.capture.chipsForCurrentHour
import java.awt.image.BufferedImage
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

/** Recording through the capture sheet as a signed-in member: each input mode, the result cards, the errors. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class CaptureTest {
    /**
     * Launches MainActivity afresh for every test; every helper below acts through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it is evaluated through the rule on every access rather than captured once.
     */
    private val app get() = rule.app

    /** FileProvider keeps each authority's roots in a static map; each test has its own cache folder. */
    @Before fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Onboarded (65 kg), signed in as [phone], the capture sheet opened from the entry card's [entry]. */
    private fun open(phone: String, entry: String, member: Boolean = true) {
        rule.startOnboarded()
        // member = false signs in without membership, which the paywall test uses to reach that
        // branch.
        rule.loginAs(phone, member)
        reopen(entry)
    }

    /**
     * The same tap as click, named for returning to an entry card after an earlier sheet has
     * closed.
     */
    private fun reopen(entry: String) = click(entry)

    /** Clicks [text] on the topmost window that shows it (a sheet over the tabs). */
    private fun click(text: String) {
        // Fails if no node has exactly this text; waitForIdle lets recomposition finish before the
        // caller's next step.
        rule.onAllNodesWithText(text).onLast().performClick()
        rule.waitForIdle()
    }

    private fun clickAction(label: String) {
        // Finds a control by the label of its OnClick accessibility action rather than by visible
        // text; onNode fails if zero or several nodes carry that label.
        rule.onNode(SemanticsMatcher(label) { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }).performClick()
        rule.waitForIdle()
    }

    /**
     * Fetches without asserting, so it can be polled; a substring match across all windows counts.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Used as a barrier, so the next step runs only once the text is on screen.
     */
    private fun waitFor(text: String) = rule.waitOnMain { shows(text) }

    private fun type(text: String) {
        // Targets the last node that accepts SetText, which is the field of the topmost sheet or
        // dialog, such as the rename field opened by 别的菜.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetText)).onLast().performTextInput(text)
        rule.waitForIdle()
    }

    /** Types [text] into the text pane, sends it and waits for [shows]. */
    private fun send(text: String, shows: String) {
        type(text)
        click("让AI看看")
        // shows is text expected on the result card; waiting for it covers the asynchronous
        // recognition round trip.
        waitFor(shows)
    }

    /** Taps [button] on a result card: one more record is saved and the sheet closes. */
    private fun confirm(button: String = "就这样记"): Record {
        // The count taken before the tap lets the wait require exactly one new record. A merge
        // into an existing record never satisfies this, which is why the merge test taps 就这样记
        // itself.
        val before = app.records.value.size
        click(button)
        // Both conditions must hold: the record has been appended, and the button is gone because
        // the sheet closed.
        rule.waitOnMain { app.records.value.size == before + 1 && !shows(button) }
        // The newest by createdAt is taken as the saved one; seeded records get older createdAt
        // values from daysAgo.
        return app.records.value.maxBy { it.createdAt }
    }

    /**
     * Local calendar arithmetic in the default zone: days = 1 gives the same clock time yesterday.
     */
    private fun daysAgo(days: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

    /**
     * use closes the stream after ImageIO writes a size×size image filled with one colour.
     */
    private fun writeJpeg(out: OutputStream, size: Int, rgb: Int) = out.use {
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color(rgb); fillRect(0, 0, size, size); dispose() }
        ImageIO.write(img, "jpg", it)
    }

    /**
     * Answers the camera or photo picker the sheet launched with a [size]-px JPEG of one colour: the
     * camera's into the file its FileProvider Uri names, the picker's as a file Uri.
     */
    private fun answerPicker(size: Int, rgb: Int) {
        // Gives the sheet time to launch the camera or picker before the shadow is asked which
        // activity it started.
        rule.mainClock.advanceTimeBy(500)
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val started = shadow.nextStartedActivityForResult
        // Only the camera intent carries EXTRA_OUTPUT, so its presence chooses the branch.
        val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        val result = Intent()
        if (output != null) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
            // The JPEG goes to cacheDir/captures/<last Uri segment>, the file the FileProvider Uri
            // is expected to map to; the result Intent stays empty because the camera returns no
            // data.
            writeJpeg(File(rule.activity.cacheDir, "captures/${output.lastPathSegment}").outputStream(), size, rgb)
        } else {
            val file = File(rule.activity.cacheDir, "picked-$size.jpg")
            writeJpeg(file.outputStream(), size, rgb)
            // The picker branch instead returns the file's Uri in the result's data.
            result.data = Uri.fromFile(file)
        }
        // Delivers RESULT_OK to the activity's callback for the request that was recorded.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, result)
        rule.waitForIdle()
    }

    @Test
    fun typedFoodIsEditedOnItsCardAndSaved() {
        open("13900006001", "打字")
        send("早餐两碗牛肉饭", "约 500 kcal")
        // A name candidate re-queries that food; a rename does too; the slider rescales from the new food.
        click("牛肉")
        // Picking the 牛肉 candidate re-queries that single food, so the estimate drops from the
        // two-bowl total.
        waitFor("约 188 kcal")
        click("别的菜")
        type("米饭")
        click("确定")
        waitFor("约 174 kcal")
        // Setting the amount slider to 100 moves the estimate from 174 to 116 kcal, the value
        // asserted on the saved item below.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        waitFor("约 116 kcal")
        // Meal type and time: dinner yesterday.
        rule.onNode(SemanticsMatcher("time pill") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d\\d:\\d\\d").matches(it.text) } == true
        }).performClick()
        click("昨天")
        click("晚餐")
        click("确定")
        val record = confirm()
        assertEquals(listOf("米饭" to 116), record.foodItems!!.map { it.name to it.kcal })
        assertEquals(MealType.DINNER, record.mealType)
        assertEquals(RecordSource.text, record.source)
        // Both sides are local day-of-year values computed the same way, so this holds on any
        // date, including 1 January, where both give the old year's last day.
        assertEquals(Calendar.getInstance().apply { timeInMillis = daysAgo(1) }.get(Calendar.DAY_OF_YEAR),
            Calendar.getInstance().apply { timeInMillis = record.occurredAt }.get(Calendar.DAY_OF_YEAR))
        waitFor("已记录 · 116 kcal")
    }

    @Test
    fun anEarlierDayBehindUtcAndAWheelTurnedBackAreKept() {
        val zone = TimeZone.getDefault()
        // Etc/GMT+12 is twelve hours behind UTC (the POSIX sign is inverted), so for most of the
        // day the local date differs from the UTC date. Any day stored or read via UTC would
        // therefore land one day off.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"))
        try {
            open("13900006012", "打字")
            send("一碗米饭", "就这样记")
            val pill = rule.onNode(SemanticsMatcher("time pill") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d\\d:\\d\\d").matches(it.text) } == true
            })
            // Reads the hour the pill shows, so "14:05" gives 14; the wheel is later returned to
            // this hour.
            val hour = pill.fetchSemanticsNode().config[SemanticsProperties.Text].first().text.take(2).toInt()
            pill.performClick()
            // The picker's day two days ago, confirmed: that local day, not the one before.
            click("更早")
            click("指定哪一天")
            val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2) }
            // The date picker's day nodes contain the full US-format date, and onLast picks the
            // picker's copy.
            rule.onAllNodesWithText(SimpleDateFormat("MMMM d, yyyy", Locale.US).format(day.time), substring = true).onLast().performClick()
            click("确定")
            // The hour wheel turned one step and back to where it started.
            val wheels = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex))
            // Wheels are found by their ScrollToIndex action. The hour wheel is the leftmost one
            // between 150 and 170 dp tall, and the height filter excludes other scrollable lists.
            val hourWheel = wheels.fetchSemanticsNodes().withIndex()
                .filter { with(rule.density) { it.value.size.height.toDp() } in 150.dp..170.dp }.minBy { it.value.boundsInRoot.left }.index
            // One step up, or one step down at 23, which has no next hour: hour 23 scrolls to 22
            // and then back to 23.
            wheels[hourWheel].performScrollToIndex(if (hour < 23) hour + 1 else hour - 1)
            rule.waitForIdle()
            wheels[hourWheel].performScrollToIndex(hour)
            click("确定")
            val at = Calendar.getInstance().apply { timeInMillis = confirm().occurredAt }
            // Pairing the day and the hour checks both at once: a date shifted by the zone offset
            // fails the first half, and a lost wheel turn fails the second.
            assertEquals(day.get(Calendar.DAY_OF_YEAR) to hour, at.get(Calendar.DAY_OF_YEAR) to at.get(Calendar.HOUR_OF_DAY))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun quickChipIsSentAtOnce() {
        open("13900006002", "打字")
        // The expected text comes from the same function that supplies this hour's chips, and it
        // must be saved unchanged as rawInputText.
        val chip = chipsForCurrentHour().first()
        click(chip)
        waitFor("就这样记")
        val record = confirm()
        assertEquals(RecordType.food, record.type)
        assertEquals(chip, record.rawInputText)
        waitFor("已记录 · ${record.totalKcal} kcal")
    }

    @Test
    fun spokenWorkoutIsTranscribedAndSaved() {
        // The RECORD_AUDIO grant and a resolvable RecognitionService let the app create a
        // SpeechRecognizer under Robolectric.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(rule.activity.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "speech.stand.in"; name = "speech.stand.in.Service" } },
        )
        rule.startOnboarded()
        rule.loginAs("13900006003", member = true)
        // Squats yesterday: the card shows that as the last time.
        rule.runOnIdle {
            app.appendRecord(Record(type = RecordType.exercise, source = RecordSource.text, occurredAt = daysAgo(1), createdAt = daysAgo(1),
                exerciseItems = listOf(ExerciseItem(name = "深蹲", sets = 3, reps = 10, weightKg = 50.0, estimatedKcalBurned = 40))))
        }
        reopen("语音")
        rule.onNodeWithContentDescription("开始录音").performClick()
        rule.waitForIdle()
        // The most recent recognizer the app created, shadowed so the test can fire its callbacks.
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun said(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        rule.runOnIdle { recognizer.triggerOnPartialResults(said("深蹲")) }
        waitFor("深蹲")
        // The final transcript replaces the partial one and the recording ends by itself.
        rule.runOnIdle { recognizer.triggerOnResults(said("深蹲3组12个60公斤")) }
        waitFor("点一下开始说")
        click("让AI看看")
        waitFor("上次")
        // The last-time line comes from the seeded record, not from the transcript's 60 kg.
        waitFor("50kg × 3组×10次")
        // Adds one set: the transcript said 3 sets of 12, so the saved item is 4 × 12.
        clickAction("增加组数")
        val record = confirm()
        assertEquals(RecordSource.voice, record.source)
        assertEquals(listOf(Triple("深蹲", 4, 12)), record.exerciseItems!!.map { Triple(it.name, it.sets, it.reps) })
        waitFor("已记录 · 消耗 80 kcal")
    }

    @Test
    fun cameraPhotoIsRecognisedAndSaved() {
        // Only CAMERA is granted; the camera answer writes into the FileProvider file whose roots
        // were cleared before the test.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)
        open("13900006004", "拍照")
        answerPicker(400, 0xE0523A)
        waitFor("就这样记")
        val record = confirm()
        assertEquals(RecordSource.photo, record.source)
        assertEquals("番茄炒蛋", record.foodItems!!.first().name)
        waitFor("已记录 · ${record.totalKcal} kcal")
    }

    @Test
    fun albumPhotoIsRetriedAsItWasAfterANetworkError() {
        open("13900006005", "相册")
        // With the backend stopped, the upload fails and the network error shows. The finally
        // block restarts the backend even if the wait times out, so 重试 can succeed.
        backend.stop()
        try {
            answerPicker(1200, 0x3F8F3A)
            waitFor("网络好像不太好")
        } finally {
            backend.start()
        }
        // Retrying resends the same photo; no picker is answered again.
        click("重试")
        waitFor("就这样记")
        val record = confirm()
        assertEquals(RecordSource.album, record.source)
        assertEquals("西兰花", record.foodItems!!.first().name)
    }

    @Test
    fun albumRetryAndCancelOfferThePickersAgain() {
        open("13900006011", "相册")
        answerPicker(400, 0x3F8F3A)
        waitFor("就这样记")
        // No picker is open after 再说一下 or a cancel: the choices show, not the opening spinner.
        click("再说一下")
        waitFor("还没选到照片")
        // The 2 s header delay keeps the request pending, so 识别中 is visible when 取消 is tapped.
        withServerReplies(recognitionReply("""{"type":"food","foodItems":[]}""").setHeadersDelay(2, TimeUnit.SECONDS)) {
            click("相册")
            answerPicker(400, 0x3F8F3A)
            waitFor("识别中")
            click("取消")
            waitFor("还没选到照片")
        }
    }

    @Test
    fun weightReportAndPreferencesAreSaved() {
        open("13900006006", "打字")
        rule.runOnIdle {
            // Seeds 67.0 kg a week ago and 66.0 kg yesterday. The new 65.5 kg is then 0.5 kg under
            // yesterday and 67.0 − 65.5 = 1.5 kg down over seven days.
            listOf(7 to 67.0, 1 to 66.0).forEach { (days, kg) ->
                app.appendRecord(Record(type = RecordType.body, source = RecordSource.text, occurredAt = daysAgo(days),
                    createdAt = daysAgo(days), bodyReading = BodyReading(kg)))
            }
        }
        // Weight, against yesterday and a week ago.
        send("体重 65.5kg", "比昨天 0.5kg")
        waitFor("7 天内 -1.5kg")
        assertEquals(65.5, confirm().bodyReading!!.weightKg, 0.0)
        waitFor("已记录 · 65.5 kg")

        // A report: its picks become memories, an unticked one does not.
        reopen("打字")
        send("体检报告 血糖 7.2 尿酸 500", "少吃")
        // Tapping this suggestion unticks it, so it must not become a memory.
        click("少吃含糖饮料、精制甜点、动物内脏、海鲜、啤酒（控血糖）")
        val report = confirm("保存到我的设置")
        assertEquals(RecordType.report, report.type)
        // Three memories remain from the report. The sort puts health first because false sorts
        // before true.
        rule.waitOnMain { app.memoryStore.entries.value.size == 3 }
        assertEquals(listOf(MemoryCategory.health, MemoryCategory.health, MemoryCategory.allergy),
            app.memoryStore.entries.value.map { it.category }.sortedBy { it != MemoryCategory.health })
        // Every memory from the report points back to the report's record id.
        assertEquals(setOf(report.id), app.memoryStore.entries.value.map { it.sourceRecordId }.toSet())

        // Preferences: remembered, no record.
        reopen("打字")
        send("我不吃香菜，喜欢吃辣", "AI要记住这些")
        click("记住这些")
        // The preference message adds two memories, bringing the total to 5.
        rule.waitOnMain { app.memoryStore.entries.value.size == 5 }
        assertTrue(app.memoryStore.entries.value.any { it.category == MemoryCategory.allergy && it.avoidKeywords == listOf("香菜") })
        // Still four records: two seeded weights, the new weight and the report. Preferences add
        // none.
        assertEquals(4, app.records.value.size)
    }

    @Test
    fun sameMealAgainAsksToMergeOrAddAsSnack() {
        open("13900006007", "打字")
        send("午餐一碗米饭", "就这样记")
        val lunch = confirm()

        reopen("打字")
        send("午餐一个鸡蛋", "就这样记")
        // Tapped directly rather than through confirm, because a merge adds no record.
        click("就这样记")
        waitFor("午餐已经记过一次了")
        click("确定")
        // single() also proves no second record exists; the egg joined the first lunch under its
        // id.
        val merged = app.records.value.single()
        assertEquals(lunch.id, merged.id)
        assertEquals(listOf("米饭", "鸡蛋"), merged.foodItems!!.map { it.name })

        reopen("打字")
        send("午餐一根香蕉", "就这样记")
        click("就这样记")
        waitFor("午餐已经记过一次了")
        click("算作加餐")
        click("确定")
        // Sorted by ordinal so the check does not depend on the order of app.records.
        assertEquals(listOf(MealType.LUNCH, MealType.SNACK), app.records.value.map { it.mealType }.sortedBy { it!!.ordinal })
        assertEquals("香蕉", app.records.value.single { it.mealType == MealType.SNACK }.foodItems!!.single().name)
    }

    @Test
    fun unreadableInputsShowWhyAndOfferOtherModes() {
        open("13900006008", "打字")
        // Sending an empty field shows the no-input message without any request.
        click("让AI看看")
        waitFor("没有输入内容")
        click("打字")
        send("123", "这好像不是食物")
        // A photo too small to see anything on.
        click("相册")
        // A 20-px single-colour photo, too small to recognise.
        answerPicker(20, 0xF2EFE6)
        waitFor("没看清楚")
        // None of the failed inputs saved anything.
        assertTrue(app.records.value.isEmpty())
    }

    @Test
    fun cancellingRecognitionStopsTheRequest() {
        open("13900006010", "打字")
        withServerReplies(recognitionReply("""{"type":"food","foodItems":[{"name":"米饭","amountG":100,"amountDisplay":"1碗","kcal":116,
            "proteinG":2.6,"carbG":25.9,"fatG":0.3}]}""").setHeadersDelay(2, TimeUnit.SECONDS)) {
            send("一碗米饭", "识别中")
            click("取消")
            // Well past the reply: no result comes after a cancel.
            Thread.sleep(3_000)
            rule.waitOnMain { true }
            assertTrue(shows("让AI看看"))
            assertFalse(shows("就这样记"))
        }
    }

    @Test
    fun expiredLoginOpensLoginAndNonMemberOpensPaywall() {
        open("13900006009", "打字", member = false)
        send("一碗米饭", "月度会员")
        assertEquals(true, app.isPaywallShowing.value)

        rule.runOnIdle { app.dismissPaywall() }
        // Membership is granted so the second send gets past the paywall and reaches the login
        // check, which the replaced token is expected to fail.
        backend.grantMembership("13900006009")
        LocalStore.token = "at_expired"
        reopen("打字")
        send("一碗米饭", "登录 / 注册")
        assertEquals(true, app.isLoginSheetShowing.value)
        assertTrue(app.records.value.isEmpty())
    }
}
