// A stand-in for the app maker's backend, which cannot be had here. Written only from the app's
// own callers (data/network/FitMealApi.kt, ApiClient.kt, services/GeminiClient.kt,
// RecognitionService.kt, GeminiMealsRegenHook.kt). Every reply is the {code, message, data}
// envelope; errors are HTTP 4xx with {code, message, data: null}. State lives in memory.
// recognition/ and gemini/chat are a plain stand-in for an AI model: each answer is derived from
// the words (or the image) sent, by simple keyword rules. Billing always answers unpaid; only an
// in-process call to grantMembership() makes a user a member.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

class FakeBackend(private val requestedPort: Int = 3000) {

    private class Fail(val status: Int, val code: Int, message: String) : Exception(message)
    private class Profile(val heightCm: Double, val weightKg: Double, val goal: String)
    private class Said(val role: String, val text: String, val imageChars: Int)

    private val lock = Any()
    private val random = SecureRandom()
    private val userByPhone = HashMap<String, String>()
    private val phoneByUser = HashMap<String, String>()
    private val loggedInPhones = HashSet<String>()
    private val codeByPhone = HashMap<String, String>()
    private val userByAccess = HashMap<String, String>()
    private val userByRefresh = HashMap<String, String>()
    private val profiles = HashMap<String, Profile>()
    private val memberships = HashMap<String, JsonObject>()
    private var regenRound = 0
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bound port (the real one when started with port 0). */
    val port: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port/api/v1/"

    fun start(): FakeBackend = apply {
        check(server == null) { "already started" }
        val p = Executors.newCachedThreadPool { r -> Thread(r, "fake-backend").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        s.createContext("/api/v1/") { handle(it) }
        s.setExecutor(p)
        s.start()
        server = s
        pool = p
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** Test-only billing stand-in: makes the user of this phone a member (nothing over HTTP can). */
    fun grantMembership(phone: String, plan: String = "MONTHLY") {
        val days = PLAN_DAYS[plan] ?: throw IllegalArgumentException("unknown plan $plan")
        synchronized(lock) {
            val userId = userFor(phone)
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            memberships[userId] = obj("id" to "m_" + hex(6), "userId" to userId, "plan" to plan,
                "status" to (if (plan == "TRIAL") "TRIAL" else "ACTIVE"), "priceCents" to PLAN_PRICES.getValue(plan),
                "startedAt" to now.toString(), "expiresAt" to now.plus(days, ChronoUnit.DAYS).toString(), "autoRenew" to false)
        }
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.removePrefix("/api/v1/")
            val data: JsonElement = when ("${ex.requestMethod.uppercase()} $path") {
                "POST auth/send-code" -> sendCode(body(ex))
                "POST auth/login" -> login(body(ex))
                "POST auth/refresh" -> refresh(body(ex))
                "GET profile" -> profileJson(userOf(ex))
                "PUT profile" -> putProfile(userOf(ex), body(ex))
                "GET membership/me" -> userOf(ex).let { u -> obj("membership" to (synchronized(lock) { memberships[u] } ?: JsonNull)) }
                "POST membership/subscribe" -> userOf(ex).let { subscribe(body(ex)) }
                "POST recognition/", "POST recognition" -> memberOf(ex).let { recognize(body(ex)) }
                "POST gemini/chat" -> memberOf(ex).let { chat(body(ex)) }
                "POST gemini/chat/stream" -> memberOf(ex).let { stream(ex, body(ex)); return }
                else -> throw Fail(404, 40400, "接口不存在：${ex.requestMethod} ${ex.requestURI.path}")
            }
            send(ex, 200, envelope(0, "ok", data))
        } catch (f: Fail) {
            runCatching { send(ex, f.status, envelope(f.code, f.message.orEmpty(), JsonNull)) }
        } catch (t: Throwable) {
            runCatching { send(ex, 500, envelope(50000, "服务器内部错误：${t.message}", JsonNull)) }
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, message: String, data: JsonElement) = obj("code" to code, "message" to message, "data" to data)

    /** A JSON object from pairs; null values are left out (pass JsonNull for an explicit null). */
    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.filter { it.second != null }.associate { it.first to json(it.second) })

    private fun json(v: Any?): JsonElement = when (v) {
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map { json(it) })
        else -> JsonNull
    }

    private fun send(ex: HttpExchange, status: Int, obj: JsonObject) {
        val bytes = obj.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun body(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return runCatching { Json.parseToJsonElement(text).jsonObject }
            .getOrElse { throw Fail(400, 40000, "请求体不是合法的 JSON") }
    }

    private fun userOf(ex: HttpExchange): String {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        return token?.let { synchronized(lock) { userByAccess[it] } }
            ?: throw Fail(401, 40100, "未登录或登录已过期")
    }

    private fun memberOf(ex: HttpExchange): String = userOf(ex).also { u ->
        if (synchronized(lock) { u !in memberships }) throw Fail(402, 40002, "需要开通会员才能使用")
    }

    // ---- auth, profile, membership ----

    private fun userFor(phone: String): String = userByPhone.getOrPut(phone) {
        ("u_" + hex(8)).also { phoneByUser[it] = phone }
    }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun phoneOf(req: JsonObject): String =
        req.str("phone")?.trim()?.takeIf { Regex("\\d{11}").matches(it) }
            ?: throw Fail(400, 40000, "手机号格式不正确")

    private fun sendCode(req: JsonObject): JsonElement {
        val phone = phoneOf(req)
        val code = "%06d".format(random.nextInt(1_000_000))
        synchronized(lock) { codeByPhone[phone] = code }
        return obj("message" to "验证码已发送", "devCode" to code)
    }

    /** Issues a fresh token pair for the user; caller holds the lock. */
    private fun session(userId: String, isNewUser: Boolean?): JsonObject {
        val access = "at_" + hex(24)
        val refresh = "rt_" + hex(24)
        userByAccess[access] = userId
        userByRefresh[refresh] = userId
        return obj("user" to obj("id" to userId, "phone" to phoneByUser.getValue(userId)), "isNewUser" to isNewUser,
            "accessToken" to access, "refreshToken" to refresh)
    }

    private fun login(req: JsonObject): JsonElement {
        val phone = phoneOf(req)
        val code = req.str("code")?.trim()
        return synchronized(lock) {
            if (code == null || codeByPhone[phone] != code) throw Fail(400, 40001, "验证码错误或已失效")
            codeByPhone.remove(phone)
            val isNew = loggedInPhones.add(phone)
            session(userFor(phone), isNew)
        }
    }

    private fun refresh(req: JsonObject): JsonElement = synchronized(lock) {
        val userId = req.str("refreshToken")?.let { userByRefresh.remove(it) }
            ?: throw Fail(401, 40101, "刷新令牌无效，请重新登录")
        session(userId, null)
    }

    private fun profileJson(userId: String): JsonElement {
        val p = synchronized(lock) { profiles[userId] } ?: throw Fail(404, 40004, "还没有档案")
        return obj("id" to "p_$userId", "userId" to userId, "heightCm" to p.heightCm, "weightKg" to p.weightKg, "goal" to p.goal)
    }

    private fun putProfile(userId: String, req: JsonObject): JsonElement {
        val h = req.num("heightCm")
        val w = req.num("weightKg")
        val goal = req.str("goal")
        if (h == null || w == null || goal !in GOALS) throw Fail(400, 40000, "档案字段不完整")
        synchronized(lock) { profiles[userId] = Profile(h, w, goal!!) }
        return profileJson(userId)
    }

    private fun subscribe(req: JsonObject): JsonElement {
        if (req.str("plan") !in PLAN_DAYS) throw Fail(400, 40000, "未知的套餐")
        throw Fail(402, 40002, "支付未完成：没有收到付款，会员未开通")
    }

    // ---- recognition (keyword stand-in for the AI model) ----

    private fun recognize(req: JsonObject): JsonElement {
        val text = req.str("text")?.trim().orEmpty()
        if (text.isEmpty()) {
            val image = req.str("imageBase64") ?: throw Fail(400, 40000, "没有输入内容")
            return recognizeImage(image)
        }
        return when {
            !Regex("[\\p{IsHan}A-Za-z]").containsMatchIn(text) -> obj("type" to "unknown")
            REPORT_WORDS.any { it in text } -> report(text)
            PREF_WORDS.any { it in text } -> preferences(text)
            BODY_WORDS.any { it in text } -> body(text)
            KINDS.any { it.key in text } || EXERCISE_WORDS.any { it in text } ->
                exercise(text, req.num("weightKg") ?: 65.0)
            Regex("kg|公斤|千克", RegexOption.IGNORE_CASE).containsMatchIn(text) -> body(text)
            else -> food(text)
        }
    }

    private fun clauses(text: String) =
        text.split(Regex("[，,、;；。！!？?\\n]+|和|跟|还有|以及")).map { it.trim() }.filter { it.isNotEmpty() }

    private fun number(s: String): Double =
        s.toDoubleOrNull() ?: when (s) { "半" -> 0.5; "两" -> 2.0; else -> CN_DIGITS.indexOf(s).toDouble() }

    private fun round1(x: Double) = (x * 10).roundToInt() / 10.0

    private fun foodJson(name: String, grams: Double, display: String, n: Nut, candidates: List<Pair<String, Int>>?) = obj(
        "name" to name, "amountG" to round1(grams), "amountDisplay" to display, "kcal" to (n.kcal * grams / 100).roundToInt(),
        "proteinG" to round1(n.protein * grams / 100), "carbG" to round1(n.carb * grams / 100), "fatG" to round1(n.fat * grams / 100),
        "cookState" to COOK_WORDS.firstOrNull { it in name }, "emoji" to n.emoji,
        "nameCandidates" to candidates?.map { (c, conf) -> obj("name" to c, "confidence" to conf) })

    private fun nutFor(name: String) = NUTRITION.firstOrNull { it.key in name } ?: DEFAULT_NUT

    private fun food(text: String): JsonElement {
        val mealType = MEAL_WORDS.firstOrNull { it.first in text }?.second
        val items = clauses(text).mapNotNull { seg ->
            val withUnit = Regex("$NUM\\s*$FOOD_UNITS", RegexOption.IGNORE_CASE).find(seg)
            val m = withUnit ?: Regex("\\d+(?:\\.\\d+)?").find(seg)
            val name = (if (m != null) seg.removeRange(m.range) else seg).replace(FILLERS, "").trim(' ', '　', ':', '：', '~', '～')
            if (!Regex("[\\p{IsHan}A-Za-z]").containsMatchIn(name)) return@mapNotNull null
            val n = nutFor(name)
            val count = m?.let { number(withUnit?.groupValues?.get(1) ?: it.value) } ?: 1.0
            val grams = count * when (withUnit?.groupValues?.get(2)?.lowercase()) {
                "g", "克", "ml", "毫升" -> 1.0; "个", "只" -> n.pieceG; "碗" -> 200.0; "杯", "瓶", "盒" -> 250.0
                "片" -> 35.0; "根" -> 100.0; "块" -> 60.0; "勺" -> 15.0; else -> 150.0
            }
            val display = withUnit?.value?.trim() ?: m?.let { "${it.value}份" } ?: "1份"
            val candidates = if (n.key.isNotEmpty() && n.key != name) listOf(name to 85, n.key to 60) else null
            foodJson(name, grams, display, n, candidates)
        }
        return obj("type" to "food", "mealType" to mealType, "foodItems" to items)
    }

    /** An image alone: unreadable → unknown, tiny → nothing seen (blurry), else a guess by colour. */
    private fun recognizeImage(base64: String): JsonElement {
        val img = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64))) }.getOrNull()
            ?: return obj("type" to "unknown")
        if (img.width < 48 || img.height < 48) return obj("type" to "food", "foodItems" to emptyList<Any>())
        var r = 0L; var g = 0L; var b = 0L; var count = 0
        for (y in 0 until img.height step 4) for (x in 0 until img.width step 4) {
            val p = img.getRGB(x, y)
            r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255; count++
        }
        val ranked = PALETTE.map { (name, rgb) ->
            val dr = (rgb shr 16 and 255) - r / count
            val dg = (rgb shr 8 and 255) - g / count
            val db = (rgb and 255) - b / count
            name to (95 - sqrt((dr * dr + dg * dg + db * db).toDouble()) * 65 / 442).roundToInt()
        }.sortedByDescending { it.second }.take(3)
        val name = ranked.first().first
        return obj("type" to "food", "foodItems" to listOf(foodJson(name, 150.0, "1份", nutFor(name), ranked)))
    }

    private fun exercise(text: String, bodyKg: Double): JsonElement {
        val items = clauses(text).mapNotNull { seg ->
            var s = seg
            fun take(pattern: String): MatchResult? =
                Regex(pattern, RegexOption.IGNORE_CASE).find(s)?.also { s = s.removeRange(it.range) }
            val hours = take("$NUM\\s*个?\\s*(?:小时|h)")?.let { number(it.groupValues[1]) * 60 }
            val minutes = take("$NUM\\s*(?:分钟|分|min)")?.let { number(it.groupValues[1]) }
            val km = take("$NUM\\s*(?:公里|km)")?.let { number(it.groupValues[1]) }
            val weight = take("$NUM\\s*(kg|公斤|千克|斤)")?.let {
                number(it.groupValues[1]) / if (it.groupValues[2] == "斤") 2 else 1
            }
            val sets = take("$NUM\\s*组")?.let { number(it.groupValues[1]).roundToInt() }
            val reps = take("$NUM\\s*(?:个|次|下)")?.let { number(it.groupValues[1]).roundToInt() }
            val kind = KINDS.firstOrNull { it.key in seg }
            val duration = (hours ?: 0.0) + (minutes ?: 0.0) + (km ?: 0.0) * 6
            if (kind == null && duration == 0.0 && sets == null && reps == null) return@mapNotNull null
            val cleaned = s.replace(EXERCISE_FILLERS, "").replace(Regex("[\\d.]+"), "").trim()
            val name = cleaned.takeIf { it.length >= 2 } ?: kind?.name ?: "运动"
            val cardio = if (kind != null) kind.muscle == null && sets == null else sets == null && reps == null
            if (cardio) {
                val min = if (duration > 0) duration else 30.0
                obj("name" to name, "muscleGroup" to "有氧", "durationMin" to min.roundToInt(), "emoji" to "🏃",
                    "estimatedKcalBurned" to ((kind?.met ?: 6.0) * bodyKg * min / 60).roundToInt())
            } else {
                val st = sets ?: 3
                val rp = reps ?: 10
                obj("name" to name, "muscleGroup" to (kind?.muscle ?: "全身"), "sets" to st, "reps" to rp,
                    "weightKg" to weight?.let { round1(it) }, "durationMin" to duration.roundToInt().takeIf { it > 0 },
                    "estimatedKcalBurned" to maxOf(10, (st * rp * 0.5 + (weight ?: 0.0) * st * 0.2).roundToInt()), "emoji" to "🏋️")
            }
        }
        return obj("type" to "exercise", "exerciseItems" to items)
    }

    private fun body(text: String): JsonElement {
        val m = Regex("(\\d+(?:\\.\\d+)?)\\s*(kg|公斤|千克|斤)", RegexOption.IGNORE_CASE).find(text)
        val kg = m?.let { it.groupValues[1].toDouble() / if (it.groupValues[2] == "斤") 2 else 1 }
            ?: Regex("体重\\D{0,3}(\\d+(?:\\.\\d+)?)").find(text)?.groupValues?.get(1)?.toDouble()
        val fat = (Regex("体脂(?:率)?\\D{0,3}(\\d+(?:\\.\\d+)?)").find(text) ?: Regex("(\\d+(?:\\.\\d+)?)\\s*%").find(text))
            ?.groupValues?.get(1)?.toDouble()
        return obj("type" to "body", "bodyReading" to kg?.let { obj("weightKg" to round1(it), "bodyFatPct" to fat) })
    }

    private fun report(text: String): JsonElement {
        val stripped = text.replace(Regex("体检报告|体检|报告|化验单|化验|我的|显示|结果|指标"), "，")
        val found = Regex("([\\p{IsHan}A-Za-z]{2,8}?)\\s*[:：为是]?\\s*(\\d+(?:\\.\\d+)?(?:/\\d+(?:\\.\\d+)?)?)\\s*(mmol/L|μmol/L|umol/L|g/L|mmHg|U/L|%)?")
            .findAll(stripped).toList()
        val indicators = found.map { m ->
            val (name, value, unit) = m.destructured
            val ref = REFS.firstOrNull { it.key in name }
            val v = value.substringBefore('/').toDouble()
            val severity = when {
                ref == null -> "normal"
                v > ref.hi * 1.5 -> "critical"
                v > ref.hi -> "high"
                v < ref.lo -> "low"
                else -> "normal"
            }
            Triple(obj("name" to name, "value" to value, "unit" to unit.ifEmpty { ref?.unit.orEmpty() },
                "referenceRange" to ref?.range.orEmpty(), "severity" to severity), ref, severity)
        }
        val abnormal = indicators.filter { it.third != "normal" }
        fun advice(pick: (Ref) -> String) =
            abnormal.flatMap { t -> t.second?.let(pick)?.split("、").orEmpty() }.filter { it.isNotEmpty() }.distinct()
        val summary = if (indicators.isEmpty()) "未读到具体指标：${text.take(40)}"
            else "共识别 ${indicators.size} 项指标，${abnormal.size} 项异常"
        return obj("type" to "report", "report" to obj("summary" to summary, "indicators" to indicators.map { it.first },
            "dietaryAvoid" to advice { it.avoid }, "dietaryEncourage" to advice { it.encourage },
            "exerciseAvoid" to advice { it.exAvoid }, "exerciseEncourage" to advice { it.exEncourage }))
    }

    private fun preferences(text: String): JsonElement {
        val prefs = text.split(Regex("[，,;；。！!？?\\n]+")).map { it.trim() }.mapNotNull { clause ->
            val kw = PREF_WORDS.firstOrNull { it in clause } ?: return@mapNotNull null
            val category = when {
                Regex("高血压|糖尿病|痛风|血糖|血脂").containsMatchIn(clause) -> "health"
                Regex("锅|烤箱|微波炉|炸锅|蒸箱").containsMatchIn(clause) -> "tools"
                Regex("过敏|忌口|不能吃|不吃").containsMatchIn(clause) -> "allergy"
                Regex("常备|家里有").containsMatchIn(clause) -> "pantry"
                else -> "taste"
            }
            val negative = kw in listOf("不吃", "不能吃", "过敏", "忌口", "讨厌", "不喜欢")
            val obj = clause.substringAfter(kw).ifBlank { clause.substringBefore(kw) }
            val avoid = if (!negative) emptyList() else obj.replace(Regex("我|对|有点|的|东西|食物|了"), "")
                .split(Regex("[和、跟及与]")).map { it.trim() }.filter { it.isNotEmpty() }
            obj("category" to category, "content" to clause, "avoidKeywords" to avoid)
        }
        return obj("type" to "preference", "preferences" to prefs)
    }

    // ---- chat (keyword stand-in for the AI model) ----

    private fun messages(req: JsonObject): List<Said> = (req["messages"] as? JsonArray).orEmpty().mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val role = o.str("role").orEmpty()
        when (val c = o["content"]) {
            is JsonPrimitive -> Said(role, c.contentOrNull.orEmpty(), 0)
            is JsonArray -> {
                val parts = c.mapNotNull { it as? JsonObject }
                Said(role, parts.filter { it.str("type") == "text" }.joinToString("\n") { it.str("text").orEmpty() },
                    parts.sumOf { (it["image_url"] as? JsonObject)?.str("url")?.length ?: 0 })
            }
            else -> null
        }
    }

    private fun chat(req: JsonObject): JsonElement {
        val msgs = messages(req)
        val prompt = msgs.joinToString("\n") { it.text }
        val content = if ("需要生成的餐：" in prompt) regenMeals(prompt).toString() else reply(msgs)
        return obj("content" to content)
    }

    private fun reply(msgs: List<Said>): String {
        val last = msgs.lastOrNull { it.role == "user" && (it.text.isNotBlank() || it.imageChars > 0) }
            ?: throw Fail(400, 40000, "没有收到用户消息")
        val system = msgs.filter { it.role == "system" }.joinToString("\n") { it.text }
        val t = last.text.trim()
        val out = StringBuilder()
        if (last.imageChars > 0) out.append("收到你的图片（约 ${maxOf(1, last.imageChars * 3 / 4 / 1024)} KB）。")
        if (t.isNotEmpty()) out.append("你说：「${t.take(80)}」。\n")
        val meals = MEAL_NAMES.filter { (words, _) -> words.any { it in t } }.map { it.second }
            .ifEmpty { if ("菜单" in t || "全部" in t) listOf("今天的菜单") else emptyList() }
        val before = out.length
        if (listOf("换", "调整", "重新", "另").any { it in t } && meals.isNotEmpty()) {
            out.append("好的，我来重新安排${meals.joinToString("和")}，新的安排会出现在「今日」的 AI 菜单里。\n")
            Regex("- \\[[^\\]]+\\] (.+)").find(system)?.let { out.append("我会照顾你的偏好：${it.groupValues[1]}。\n") }
        }
        val target = Regex("每日目标 (\\d+) kcal").find(system)?.groupValues?.get(1)
        if (target != null && listOf("热量", "卡", "kcal", "吃多少").any { it in t }) {
            out.append("按你每日 $target kcal 的目标，早午晚大约按 3:4:3 分配。\n")
        }
        if (listOf("减脂", "减肥", "瘦").any { it in t }) out.append("减脂的关键是保持适度热量缺口，同时吃够蛋白质。\n")
        if (listOf("增肌", "肌肉").any { it in t }) out.append("增肌要吃够蛋白质（每公斤体重约 1.6 g），配合力量训练。\n")
        if (KINDS.any { it.key in t } || "运动" in t) out.append("运动前后记得补水，练完 1 小时内补充一些蛋白质和碳水。\n")
        if (out.length == before) {
            out.append(if (t.isEmpty()) "看起来是一餐饭，想记录的话可以在「今日」用拍照识别。"
                else "记下了。想调整哪一餐、想吃什么或想练什么，都可以直接告诉我。")
        }
        return out.toString().trim()
    }

    private fun stream(ex: HttpExchange, req: JsonObject) {
        val reply = runCatching { reply(messages(req)) }
        ex.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        fun frame(payload: String) {
            out.write("data: $payload\n\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        frame(obj("thinking" to true, "elapsed" to 0).toString())
        reply.onFailure { frame(obj("error" to (it.message ?: "生成失败")).toString()) }
        reply.onSuccess { full ->
            val cps = full.codePoints().toArray()
            for (i in cps.indices step 6) {
                frame(obj("delta" to String(cps, i, minOf(6, cps.size - i))).toString())
                Thread.sleep(15)
            }
            frame(obj("done" to true, "content" to full).toString())
        }
        frame("[DONE]")
    }

    /** Meals for the types named on the prompt's "需要生成的餐：" line, in GeminiMealsRegenHook's JSON shape. */
    private fun regenMeals(prompt: String): JsonObject {
        fun line(label: String) = prompt.substringAfter(label, "").substringBefore('\n').trim()
        val types = line("需要生成的餐：").split(',', '，').map { it.trim().uppercase() }.filter { it in SHARES }
        val avoid = line("规避食材 / 烹饪方式：").split("、").map { it.trim() }.filter { it.isNotEmpty() && it != "无" }
        val reason = line("调整原因：")
        val daily = Regex("每日 (\\d+) kcal").find(prompt)?.groupValues?.get(1)?.toInt() ?: 1800
        val goal = Regex("目标 (减脂|增肌|维持)").find(prompt)?.groupValues?.get(1) ?: "维持"
        val (pr, cr, fr) = when (goal) { "减脂" -> Triple(.30, .40, .30); "增肌" -> Triple(.30, .50, .20); else -> Triple(.20, .55, .25) }
        val round = synchronized(lock) { regenRound++ }
        val scale = (daily / 1800.0).coerceIn(0.6, 1.6)
        val meals = types.map { type ->
            val all = DISHES.filter { it.type == type }
            val ok = all.filter { d -> avoid.none { it in d.name || it in d.ingredients } }.ifEmpty { all }
            val dish = ok[round % ok.size]
            val cal = (daily * SHARES.getValue(type) / 10).roundToInt() * 10
            val ingredients = dish.ingredients.split('|').map { spec ->
                val (name, qty, unit) = spec.split(':')
                val q = if (unit == "g" || unit == "ml") (qty.toDouble() * scale / 5).roundToInt() * 5.0 else qty.toDouble()
                obj("name" to name, "quantity" to q, "unit" to unit)
            }
            val steps = dish.steps.split('|').map { obj("title" to it.substringBefore(':'), "detail" to it.substringAfter(':')) }
            obj("type" to type, "dishName" to dish.name, "calories" to cal,
                "description" to "约 $cal kcal，适合$goal" + if (reason.isNotEmpty()) "，按「${reason.take(20)}」调整" else "",
                "proteinG" to round1(cal * pr / 4), "carbG" to round1(cal * cr / 4), "fatG" to round1(cal * fr / 9),
                "ingredients" to ingredients, "cookingSteps" to steps)
        }
        return obj("meals" to meals)
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

    private class Nut(val key: String, val emoji: String, val kcal: Double, val protein: Double, val carb: Double, val fat: Double, val pieceG: Double = 100.0)
    private class Kind(val key: String, val name: String, val met: Double, val muscle: String?)
    private class Ref(val key: String, val lo: Double, val hi: Double, val unit: String, val range: String,
                      val avoid: String, val encourage: String, val exAvoid: String, val exEncourage: String)
    private class Dish(val type: String, val name: String, val ingredients: String, val steps: String)

    private companion object {
        val PLAN_DAYS = mapOf("TRIAL" to 3L, "MONTHLY" to 30L, "QUARTERLY" to 90L, "YEARLY" to 365L)
        val PLAN_PRICES = mapOf("TRIAL" to 0, "MONTHLY" to 1990, "QUARTERLY" to 3990, "YEARLY" to 7900)
        val GOALS = setOf("LOSE_FAT", "GAIN_MUSCLE", "MAINTAIN")
        const val NUM = "(\\d+(?:\\.\\d+)?|[一二两三四五六七八九十半])"
        const val FOOD_UNITS = "(g|克|ml|毫升|个|只|碗|杯|瓶|盒|片|根|块|勺|份)"
        const val CN_DIGITS = "零一二三四五六七八九十"
        val REPORT_WORDS = listOf("报告", "体检", "化验")
        val PREF_WORDS = listOf("不喜欢", "不吃", "不能吃", "喜欢", "爱吃", "过敏", "忌口", "讨厌", "常备", "家里有")
        val BODY_WORDS = listOf("体重", "体脂", "称重")
        val EXERCISE_WORDS = listOf("运动", "分钟", "健身", "训练", "锻炼", "撸铁", "组")
        val COOK_WORDS = listOf("凉拌", "炒", "煎", "炸", "烤", "蒸", "煮", "卤", "炖")
        val FILLERS = Regex("我|今天|昨天|刚才|刚刚|早上|上午|中午|下午|晚上|早餐|早饭|午餐|午饭|晚餐|晚饭|加餐|零食|夜宵|吃了|喝了|吃|喝|了|一共|大概|左右|约")
        val EXERCISE_FILLERS = Regex("我|今天|昨天|刚才|刚刚|早上|上午|中午|下午|晚上|做了|练了|去|了|每组|一共|大概|左右|约|运动|锻炼|[，。：:\\s]")
        val MEAL_WORDS = listOf("加餐" to "SNACK", "零食" to "SNACK", "夜宵" to "SNACK", "早" to "BREAKFAST",
            "午" to "LUNCH", "晚" to "DINNER")
        val MEAL_NAMES = listOf(listOf("早餐", "早饭") to "早餐", listOf("午餐", "午饭", "中午") to "午餐",
            listOf("晚餐", "晚饭") to "晚餐", listOf("加餐", "零食") to "加餐")
        val SHARES = mapOf("BREAKFAST" to 0.30, "LUNCH" to 0.40, "DINNER" to 0.30, "SNACK" to 0.10)
        val DEFAULT_NUT = Nut("", "🍽️", 150.0, 6.0, 20.0, 5.0)
        val NUTRITION = listOf(
            Nut("鸡胸", "🍗", 133.0, 24.6, 2.5, 5.0, 150.0), Nut("鸡蛋", "🥚", 144.0, 13.3, 2.8, 8.8, 50.0),
            Nut("蛋", "🥚", 144.0, 13.3, 2.8, 8.8, 50.0), Nut("米饭", "🍚", 116.0, 2.6, 25.9, 0.3),
            Nut("粥", "🥣", 46.0, 1.1, 9.8, 0.3), Nut("面包", "🍞", 265.0, 8.5, 50.6, 3.2, 40.0),
            Nut("馒头", "🍞", 223.0, 7.0, 47.0, 1.1), Nut("包子", "🥟", 227.0, 7.3, 37.0, 5.5, 80.0),
            Nut("饺子", "🥟", 240.0, 9.0, 30.0, 9.0, 20.0), Nut("面", "🍜", 110.0, 4.0, 22.0, 0.8),
            Nut("牛肉", "🥩", 125.0, 20.2, 1.2, 4.2), Nut("猪肉", "🥓", 395.0, 13.2, 2.4, 37.0),
            Nut("鱼", "🐟", 110.0, 18.0, 0.0, 4.0), Nut("虾", "🦐", 93.0, 18.6, 2.8, 0.8, 15.0),
            Nut("豆腐", "🍲", 81.0, 8.1, 4.2, 3.7), Nut("酸奶", "🥛", 72.0, 2.5, 9.3, 2.7),
            Nut("牛奶", "🥛", 54.0, 3.0, 3.4, 3.2), Nut("苹果", "🍎", 52.0, 0.2, 13.5, 0.2, 200.0),
            Nut("香蕉", "🍌", 93.0, 1.4, 22.0, 0.2, 120.0), Nut("西兰花", "🥦", 34.0, 4.1, 4.3, 0.6),
            Nut("沙拉", "🥗", 40.0, 1.5, 6.0, 1.5), Nut("菜", "🥬", 25.0, 1.5, 4.0, 0.3),
            Nut("薯片", "🥔", 548.0, 5.6, 52.0, 35.0), Nut("可乐", "🥤", 43.0, 0.0, 10.6, 0.0),
            Nut("奶茶", "🧋", 70.0, 1.0, 11.0, 2.5), Nut("咖啡", "☕", 2.0, 0.1, 0.3, 0.0),
        )
        val PALETTE = listOf("米饭" to 0xF2EFE6, "番茄炒蛋" to 0xE0523A, "西兰花" to 0x3F8F3A, "香蕉" to 0xF2D14B,
            "红烧牛肉" to 0x7A3E22, "面包" to 0xC98E4E, "黑米粥" to 0x3A2A35)
        val KINDS = listOf(
            Kind("跑", "跑步", 9.8, null), Kind("快走", "快走", 4.3, null), Kind("散步", "散步", 3.0, null),
            Kind("走", "步行", 3.5, null), Kind("骑", "骑行", 7.5, null), Kind("游泳", "游泳", 8.0, null),
            Kind("跳绳", "跳绳", 11.0, null), Kind("瑜伽", "瑜伽", 3.0, null), Kind("深蹲", "深蹲", 5.0, "腿"),
            Kind("卧推", "卧推", 5.0, "胸"), Kind("俯卧撑", "俯卧撑", 5.0, "胸"), Kind("硬拉", "硬拉", 6.0, "背"),
            Kind("引体", "引体向上", 6.0, "背"), Kind("平板支撑", "平板支撑", 4.0, "核心"),
            Kind("仰卧起坐", "仰卧起坐", 4.0, "核心"), Kind("哑铃", "哑铃训练", 5.0, "手臂"),
        )
        val REFS = listOf(
            Ref("血糖", 3.9, 6.1, "mmol/L", "3.9-6.1", "含糖饮料、精制甜点", "全谷物、绿叶蔬菜", "", "餐后快走"),
            Ref("胆固醇", 0.0, 5.2, "mmol/L", "<5.2", "油炸食品、肥肉", "深海鱼、燕麦", "", "有氧运动"),
            Ref("甘油三酯", 0.45, 1.7, "mmol/L", "0.45-1.7", "油炸食品、酒精", "深海鱼、燕麦", "", "有氧运动"),
            Ref("尿酸", 150.0, 420.0, "μmol/L", "150-420", "动物内脏、海鲜、啤酒", "多喝水、低脂奶", "高强度无氧冲刺", "中低强度有氧"),
            Ref("血压", 90.0, 140.0, "mmHg", "90-140/60-90", "高盐食物、腌制品", "新鲜蔬果", "憋气类大重量训练", "快走、游泳"),
            Ref("血红蛋白", 120.0, 160.0, "g/L", "120-160", "浓茶", "红肉、动物肝脏", "", ""),
            Ref("转氨酶", 0.0, 40.0, "U/L", "0-40", "酒精、油腻食物", "优质蛋白", "", "规律有氧"),
        )
        val DISHES = listOf(
            Dish("BREAKFAST", "燕麦牛奶碗", "燕麦:50:g|牛奶:250:ml|蓝莓:40:g", "煮燕麦:燕麦加少量水小火煮 5 分钟至软糯|加牛奶:倒入温热的牛奶搅拌均匀|装碗:撒上洗净的蓝莓，趁温热食用"),
            Dish("BREAKFAST", "全麦鸡蛋三明治", "全麦面包:2:片|鸡蛋:1:个|生菜:30:g|番茄:50:g", "煎蛋:平底锅少油煎一个鸡蛋至全熟|备菜:生菜洗净沥干，番茄切片|组装:面包夹入鸡蛋、生菜和番茄，对半切开"),
            Dish("BREAKFAST", "小米红薯粥配水煮蛋", "小米:40:g|红薯:100:g|鸡蛋:1:个", "煮粥:小米与切块红薯加水大火煮开转小火 20 分钟|煮蛋:鸡蛋冷水下锅，水开后煮 8 分钟|上桌:粥盛碗，鸡蛋剥壳一同食用"),
            Dish("LUNCH", "鸡胸肉糙米饭", "糙米:80:g|鸡胸肉:150:g|西兰花:100:g", "煮饭:糙米提前浸泡 1 小时后煮熟|煎鸡胸:鸡胸肉切片，少油两面煎熟并撒少许黑胡椒|焯菜:西兰花焯水 1 分钟，与米饭鸡胸一起装盘"),
            Dish("LUNCH", "番茄牛肉意面", "全麦意面:80:g|牛肉:120:g|番茄:150:g", "煮面:意面加盐水煮 9 分钟后捞出|炒酱:牛肉末炒散，加入番茄丁炒成酱|拌匀:意面倒入酱汁翻拌均匀即可"),
            Dish("LUNCH", "虾仁豆腐盖饭", "米饭:150:g|虾仁:120:g|豆腐:100:g", "备料:虾仁去虾线，豆腐切小块|烧制:虾仁炒至变色，加豆腐和少许生抽焖 3 分钟|盖饭:连汤汁一起浇在米饭上"),
            Dish("DINNER", "清蒸鲈鱼配菠菜", "鲈鱼:150:g|菠菜:150:g|米饭:100:g", "处理鱼:鲈鱼洗净，铺姜丝腌 10 分钟|蒸鱼:水开后大火蒸 8 分钟，淋少许蒸鱼豉油|配菜:菠菜焯水后少油快炒，配米饭食用"),
            Dish("DINNER", "鸡肉蔬菜荞麦面", "荞麦面:60:g|鸡腿肉:100:g|白菜:150:g", "煮汤:鸡腿肉切块煮 15 分钟成清汤|下面:放入荞麦面煮 4 分钟|加菜:放入白菜煮软，加盐调味"),
            Dish("DINNER", "豆腐蘑菇煲", "北豆腐:150:g|蘑菇:120:g|糙米饭:100:g", "煎豆腐:豆腐切块少油煎至两面金黄|炖煮:加入蘑菇和清水，小火炖 10 分钟|收汁:加生抽调味收汁，配糙米饭食用"),
            Dish("SNACK", "希腊酸奶配坚果", "希腊酸奶:150:g|核桃:15:g|蓝莓:50:g", "装杯:酸奶倒入杯中|切果:核桃掰碎，蓝莓洗净|组合:坚果和蓝莓撒在酸奶上"),
            Dish("SNACK", "苹果配花生酱", "苹果:1:个|花生酱:15:g|全麦饼干:20:g", "切片:苹果洗净切片|抹酱:每片薄抹一层花生酱|搭配:配全麦饼干一起食用"),
        )
    }
}

/** Starts the stand-in on the port given as the first argument (default 3000) and blocks. */
fun main(args: Array<String>) {
    val backend = FakeBackend(args.firstOrNull()?.toIntOrNull() ?: 3000).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("FakeBackend listening on ${backend.baseUrl}")
    CountDownLatch(1).await()
}
