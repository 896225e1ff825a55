/*
 * Tests RecognitionService against scripted HTTP replies and calls the RecordRules functions
 * directly. withServerReplies swaps backend for a MockWebServer on the API base URL's port, queues
 * the replies and restores backend afterwards. withReplies turns strings into code-0 envelopes and
 * integers into HTTP errors. Each recognize call consumes exactly one queued reply, so a test's
 * asserts must follow its reply list in order. The record-rule tests build records at fixed local
 * times with at() and check duplicates, merging, snack filing and the history lookups.
 */
package com.dortavia.aifit

import android.net.Uri
import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.FoodItem
import com.dortavia.aifit.data.models.IndicatorSeverity
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.services.RecognitionService
import com.dortavia.aifit.ui.main.capture.SnackSlot
import com.dortavia.aifit.ui.main.capture.addAsSnack
import com.dortavia.aifit.ui.main.capture.findSameMealDuplicate
import com.dortavia.aifit.ui.main.capture.makeExerciseHistoryLookup
import com.dortavia.aifit.ui.main.capture.makeWeightHistoryLookup
import com.dortavia.aifit.ui.main.capture.mergeIntoExisting
import com.dortavia.aifit.ui.main.capture.sameDaySnacks
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** A recognition reply whose `data` is [json]. */
internal fun recognitionReply(json: String): MockResponse = MockResponse().setBody("""{"code":0,"message":"ok","data":$json}""")

/**
 * Runs [block] while the API answers [replies] in turn: the backend stand-in steps aside for a
 * server that says exactly that (a reply it would never give), and is back afterwards.
 */
internal fun <T> withServerReplies(vararg replies: MockResponse, block: () -> T): T {
    // backend is stopped first so the mock server can bind the port that the app's API base URL
    // points at.
    backend.stop()
    val server = MockWebServer()
    try {
        replies.forEach(server::enqueue)
        server.start(InetAddress.getByName("127.0.0.1"), URI(BuildConfig.API_BASE_URL).port)
        return block()
    } finally {
        server.shutdown()
        backend.start()
    }
}

/** The rules the capture sheet rests on: how a recognition reply becomes a draft, and the record rules. */
@RunWith(AndroidJUnit4::class)
class CaptureRulesTest {

    /** Recognition answering [replies] in turn (each the `data` JSON of a reply, or an HTTP status). */
    private fun <T> withReplies(vararg replies: Any, block: suspend () -> T): T = withServerReplies(*replies.map { r ->
        if (r is Int) MockResponse().setResponseCode(r).setBody("""{"code":$r,"message":"x"}""") else recognitionReply(r as String)
    }.toTypedArray()) {
        // An Int reply becomes that HTTP status with the same code in its body; a String becomes
        // the data of a code-0 reply. A token is stored before the calls run.
        LocalStore.token = "at_test"
        runBlocking { block() }
    }

    private val service = RecognitionService()
    private suspend fun recognize(text: String? = "x", source: RecordSource = RecordSource.text) =
        service.recognize(imageUri = null, text = text, source = source, profile = null)

    /**
     * Returns the thrown exception, or null when recognition succeeded.
     */
    private suspend fun failure(text: String? = "x") = runCatching { recognize(text) }.exceptionOrNull()

    /**
     * Every food item carries the same macros; only name and kcal vary.
     */
    private fun food(name: String, kcal: Int) =
        """{"name":"$name","amountG":100,"amountDisplay":"1份","kcal":$kcal,"proteinG":1,"carbG":2,"fatG":3}"""

    private fun indicator(name: String, value: String, unit: String, severity: String) =
        """{"name":"$name","value":"$value","unit":"$unit","referenceRange":"","severity":"$severity"}"""

    /**
     * Every report carries dietaryAvoid ["啤酒"], which the first report test checks.
     */
    private fun report(summary: String, vararg indicators: String) =
        """{"type":"report","report":{"summary":"$summary","indicators":[${indicators.joinToString(",")}],
           "dietaryAvoid":["啤酒"],"dietaryEncourage":[],"exerciseAvoid":[],"exerciseEncourage":[]}}"""

    @Test
    fun repliesMapToRecordsPreferencesOrErrors() = withReplies(
        """{"type":"food","mealType":"DINNER","foodItems":[${food("米饭", 116)}]}""",
        """{"type":"exercise","exerciseItems":[{"name":"跑步","durationMin":30,"estimatedKcalBurned":300}]}""",
        """{"type":"body","bodyReading":{"weightKg":65.5}}""",
        """{"type":"preference","preferences":[{"category":"TASTE","content":"爱吃辣","avoidKeywords":[]},
           {"category":"mood","content":"开心","avoidKeywords":[]},{"category":"allergy","content":" ","avoidKeywords":[]},
           {"category":"allergy","content":"不吃香菜","avoidKeywords":["香菜"]}]}""",
        """{"type":"preference","preferences":[{"category":"mood","content":"开心","avoidKeywords":[]}]}""",
        """{"type":"unknown"}""",
        """{"type":"food","foodItems":[]}""",
        """{"type":"body"}""",
        401, 402, 500,
    ) {
        // Replies are consumed in list order: food (read with the voice source), then exercise,
        // body and the first preference list.
        val meal = recognize(source = RecordSource.voice).record!!
        assertEquals(Triple(RecordType.food, MealType.DINNER, RecordSource.voice), Triple(meal.type, meal.mealType, meal.source))
        assertEquals(listOf("米饭" to 116), meal.foodItems!!.map { it.name to it.kcal })
        assertEquals(300, recognize().record!!.exerciseItems!!.single().estimatedKcalBurned)
        assertEquals(65.5, recognize().record!!.bodyReading!!.weightKg, 0.0)
        // Categories match case-blind; unknown categories and blank contents are dropped.
        val prefs = recognize()
        assertTrue(prefs.isPreference)
        assertEquals(listOf(MemoryCategory.taste to "爱吃辣", MemoryCategory.allergy to "不吃香菜"),
            prefs.preferences.map { it.category to it.content })
        // The fifth reply is a preference list whose only entry is dropped, and an empty result is
        // reported as TooBlurry.
        assertSame(RecognitionService.Error.TooBlurry, failure())
        // An unknown type gives NotFoodOrExercise. The empty food list and the body reply without
        // a reading both give TooBlurry.
        assertSame(RecognitionService.Error.NotFoodOrExercise, failure())
        assertSame(RecognitionService.Error.TooBlurry, failure())
        assertSame(RecognitionService.Error.TooBlurry, failure())
        // HTTP 401, 402 and 500 map to Unauthorized, MembershipRequired and Network, in that
        // order.
        assertSame(RecognitionService.Error.Unauthorized, failure())
        assertSame(RecognitionService.Error.MembershipRequired, failure())
        assertTrue(failure() is RecognitionService.Error.Network)
        // Nothing to send: no request at all.
        assertSame(RecognitionService.Error.NoInput, failure(" "))
    }

    @Test
    fun reportSummaryFallsBackToAbnormalIndicators() = withReplies(
        report("", indicator("血糖", "7.2", "mmol/L", "high"), indicator("血压", "120", "mmHg", "normal"),
            indicator("尿酸", "520", "", "critical"), indicator("血红蛋白", "100", "g/L", "low"), indicator("胆固醇", "6", "mmol/L", "high")),
        report(" ", indicator("血糖", "5.0", "mmol/L", "fine")),
        report("两项偏高"),
    ) {
        // A blank summary is built from the abnormal indicators. Each entry gives the name, value,
        // unit (left out when empty) and severity in parentheses, joined by ；. Only three entries
        // appear: 血压 is normal, and 胆固醇, the fourth abnormal one, is left out.
        val abnormal = recognize().record!!
        assertEquals("血糖 7.2 mmol/L（${IndicatorSeverity.high.displayName}）；尿酸 520（${IndicatorSeverity.critical.displayName}）；" +
            "血红蛋白 100 g/L（${IndicatorSeverity.low.displayName}）", abnormal.reportSummary)
        assertEquals(listOf("啤酒"), abnormal.reportDetail!!.dietaryAvoid)
        // An unknown severity counts as normal.
        val normal = recognize().record!!
        // A blank summary with only normal indicators gives the fixed normal text.
        assertEquals("体检指标正常", normal.reportSummary)
        assertEquals(IndicatorSeverity.normal, normal.reportDetail!!.indicators.single().severity)
        // A non-blank summary is kept as sent.
        assertEquals("两项偏高", recognize().record!!.reportSummary)
    }

    @Test
    fun mealTypeIsInferredFromTheLocalHourWhenTheReplyHasNone() {
        // Gives the expected meal for each local hour, covering both ends of each range. The
        // reply's BRUNCH is not recognised, so the service has to infer the meal.
        val expected = mapOf(5 to MealType.BREAKFAST, 10 to MealType.BREAKFAST, 11 to MealType.LUNCH, 14 to MealType.LUNCH,
            15 to MealType.SNACK, 17 to MealType.DINNER, 21 to MealType.DINNER, 22 to MealType.SNACK, 3 to MealType.SNACK)
        val reply = """{"type":"food","mealType":"BRUNCH","foodItems":[${food("苹果", 52)}]}"""
        val saved = TimeZone.getDefault()
        try {
            val inferred = withReplies(*Array(expected.size) { reply }) {
                expected.keys.map { hour ->
                    // A zone where it is now [hour] o'clock (minutes kept away from the hour's edges).
                    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    // Computes a whole-hour offset within -12..11 that turns the current UTC hour
                    // into hour. For example, UTC 08:40 with hour 5 gives floorMod(9, 24) - 12 =
                    // -3.
                    val offset = Math.floorMod(hour - utc.get(Calendar.HOUR_OF_DAY) + 12, 24) - 12
                    // Shifts the local clock to half past. UTC minute 40 gives -10, so the local
                    // time becomes 05:30 and the hour cannot roll over mid-request.
                    val minutes = 30 - utc.get(Calendar.MINUTE)
                    // This changes the JVM default zone; the finally block restores it even if a
                    // call fails.
                    TimeZone.setDefault(SimpleTimeZone((offset * 60 + minutes) * 60_000, "capture-test"))
                    hour to recognize().record!!.mealType
                }.toMap()
            }
            assertEquals(expected, inferred)
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun imagesAreScaledToAt896PxOnTheLongerSide() {
        // Writes a blank JPEG of the given size to the cache dir, runs it through compressToBase64
        // and reads back the decoded size.
        fun sizeAfter(w: Int, h: Int): Pair<Int, Int> {
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "img-$w-$h.jpg")
            ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file)
            val bytes = Base64.decode(service.compressToBase64(Uri.fromFile(file)), Base64.NO_WRAP)
            return ImageIO.read(ByteArrayInputStream(bytes)).let { it.width to it.height }
        }
        // The longer side is capped at 896 px with the ratio kept, so 4000×3000 scales by 896/4000
        // to 896×672. Images already inside the limit, such as 300×200, are unchanged.
        assertEquals(896 to 672, sizeAfter(4000, 3000))
        assertEquals(448 to 896, sizeAfter(1000, 2000))
        assertEquals(300 to 200, sizeAfter(300, 200))
    }

    // ---- record rules ----

    private fun at(daysAgo: Int, hour: Int, minute: Int = 0) = Calendar.getInstance().apply {
        // Gives the local time daysAgo days back at hour:minute, with seconds and milliseconds
        // zeroed, so equal arguments give equal instants.
        add(Calendar.DAY_OF_YEAR, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Every food item is 100 g and 100 kcal; only the names differ.
     */
    private fun meal(type: MealType, time: Long, vararg foods: String) = Record(type = RecordType.food, source = RecordSource.text,
        occurredAt = time, createdAt = time, mealType = type,
        foodItems = foods.map { FoodItem(name = it, amountG = 100.0, amountDisplay = "1份", kcal = 100, proteinG = 1.0, carbG = 1.0, fatG = 1.0) })

    private fun hourOf(time: Long) = Calendar.getInstance().apply { timeInMillis = time }.get(Calendar.HOUR_OF_DAY)

    @Test
    fun sameMealTheSameDayIsADuplicateToMergeOrTurnIntoASnack() {
        val early = meal(MealType.LUNCH, at(0, 11), "米饭")
        val late = meal(MealType.LUNCH, at(0, 12), "青菜")
        // Today holds lunches at 11:00 and 12:00, a dinner and a 10:00 snack. Yesterday holds
        // another lunch.
        val records = listOf(early, late, meal(MealType.LUNCH, at(1, 12), "面"), meal(MealType.DINNER, at(0, 18), "鱼"),
            meal(MealType.SNACK, at(0, 10), "苹果"))
        val incoming = meal(MealType.LUNCH, at(0, 13), "鸡蛋")
        // Of today's lunches the 12:00 one is latest, so that very object is returned.
        assertSame(late, findSameMealDuplicate(records, incoming))
        assertNull(findSameMealDuplicate(records, meal(MealType.BREAKFAST, at(0, 8), "粥")))
        assertNull(findSameMealDuplicate(records, meal(MealType.LUNCH, at(2, 12), "粥")))
        // Snacks may come many times a day.
        assertNull(findSameMealDuplicate(records, meal(MealType.SNACK, at(0, 15), "坚果")))
        // A record never counts as its own duplicate.
        assertNull(findSameMealDuplicate(listOf(early), early))

        val merged = mergeIntoExisting(late, incoming)
        // The merge keeps late's id and time and appends incoming's food after late's.
        assertEquals(listOf(late.id, late.occurredAt, "青菜", "鸡蛋"), listOf(merged.id, merged.occurredAt) + merged.foodItems!!.map { it.name })

        // As a snack: into the same-slot snack of that day, else a new snack, moved into the slot only if outside it.
        val sameDay = sameDaySnacks(records, incoming.occurredAt)
        assertEquals(listOf("苹果"), sameDay.map { it.foodItems!!.single().name })
        // The 10:00 snack lies in the MORNING slot. Filing the 13:00 lunch as a morning snack
        // merges into it and returns it as the record to replace.
        val (intoMorning, replaced) = incoming.addAsSnack(SnackSlot.MORNING, sameDay)
        assertEquals(sameDay.single().id, replaced!!.id)
        assertEquals(listOf("苹果", "鸡蛋"), intoMorning.foodItems!!.map { it.name })
        // 13:00 already lies in AFTERNOON and there is no afternoon snack, so the time stays and
        // nothing is replaced.
        val (afternoon, none) = incoming.addAsSnack(SnackSlot.AFTERNOON, sameDay)
        assertEquals(Triple(MealType.SNACK, incoming.occurredAt, null), Triple(afternoon.mealType, afternoon.occurredAt, none))
        // Filed as NIGHT, the record moves to 21:00 on the same day.
        val night = incoming.addAsSnack(SnackSlot.NIGHT, sameDay).first
        assertEquals(21 to at(0, 21), hourOf(night.occurredAt) to night.occurredAt)
    }

    @Test
    fun historyLooksUpTheLastSameExerciseAndEachDaysLastWeight() {
        fun workout(time: Long, name: String, kg: Double) = Record(type = RecordType.exercise, source = RecordSource.text,
            occurredAt = time, createdAt = time, exerciseItems = listOf(ExerciseItem(name = name, sets = 3, reps = 10, weightKg = kg, estimatedKcalBurned = 30)))
        fun weight(time: Long, kg: Double) = Record(type = RecordType.body, source = RecordSource.text, occurredAt = time,
            createdAt = time, bodyReading = BodyReading(kg))
        val current = workout(at(0, 9), "深蹲", 70.0)
        // Squats today (the record being edited), 2 days ago and 5 days ago, plus a bench press
        // yesterday.
        val records = listOf(current, workout(at(2, 9), "深蹲", 60.0), workout(at(5, 9), "深蹲", 50.0), workout(at(1, 9), "卧推", 40.0))
        // With the current record excluded, the latest squat is the 60 kg one from 2 days ago, not
        // the older 50 kg one.
        val lastSquat = makeExerciseHistoryLookup(records, excludingId = current.id)("深蹲")!!
        assertEquals(at(2, 9) to 60.0, lastSquat.first.time to lastSquat.second.weightKg)
        assertNull(makeExerciseHistoryLookup(records, null)("硬拉"))

        val today = weight(at(0, 8), 64.0)
        // Today's weight is excluded, so weights(0) is null. Yesterday has two readings and the
        // later one, 65.4, wins. Day 3 has none.
        val weights = makeWeightHistoryLookup(listOf(today, weight(at(1, 7), 65.0), weight(at(1, 21), 65.4), weight(at(7, 8), 66.0)), today.id)
        assertEquals(listOf(65.4, 66.0, null, null), listOf(weights(1), weights(7), weights(3), weights(0)))
    }
}
