/*
 * Holds the app's cross-screen state as private mutable flows exposed read-only, and is the only
 * place here where UI actions change that state. At construction it restores the profile, token,
 * records and menu from LocalStore for the current scope (stored user id or "anonymous"), then
 * wires the memory store and chat session and registers the reply and meal-regeneration hooks.
 * Sign-in, sign-out, expiry and reset go through direct clears or rebindForCurrentScope, so
 * records, menu, chat and memories follow the active scope. Edits to records and the menu are
 * written back to LocalStore under that scope, and record changes recompute insights. Token
 * refresh, membership fetch and memory rebinding run as viewModelScope coroutines, so their
 * results arrive after the calling method returns.
 */
package com.dortavia.aifit.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.DraftImage
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.data.models.SampleMeal
import com.dortavia.aifit.data.models.SampleMenu
import com.dortavia.aifit.data.models.ServerMembership
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.data.network.ServerProfile
import com.dortavia.aifit.data.repository.ChatSession
import com.dortavia.aifit.data.repository.EncryptedLocalMemoryRepository
import com.dortavia.aifit.data.repository.MemoryStore
import com.dortavia.aifit.data.repository.MenuGenerator
import com.dortavia.aifit.data.repository.NutritionCalculator
import com.dortavia.aifit.data.repository.UserInsights
import com.dortavia.aifit.services.GeminiClient
import com.dortavia.aifit.services.GeminiMealsRegenHook
import com.dortavia.aifit.services.GeminiUnifiedReplyHook
import java.util.Calendar
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * AppViewModel —— 持有所有跨页面状态，以 StateFlow 对外暴露。
 */
class AppViewModel : ViewModel() {

    // ---------------------------------------------------------------- 应用级 flag
    private val _showSplash = MutableStateFlow(true)
    val showSplash: StateFlow<Boolean> = _showSplash.asStateFlow()

    private val _hasCompletedOnboarding = MutableStateFlow(false)
    val hasCompletedOnboarding: StateFlow<Boolean> = _hasCompletedOnboarding.asStateFlow()

    private val _currentTab = MutableStateFlow(MainTab.TODAY)
    val currentTab: StateFlow<MainTab> = _currentTab.asStateFlow()

    private val _isLoginSheetShowing = MutableStateFlow(false)
    val isLoginSheetShowing: StateFlow<Boolean> = _isLoginSheetShowing.asStateFlow()

    private val _isPaywallShowing = MutableStateFlow(false)
    val isPaywallShowing: StateFlow<Boolean> = _isPaywallShowing.asStateFlow()

    /** AI tab 待预填的 prompt */
    private val _pendingAIPrompt = MutableStateFlow<String?>(null)
    val pendingAIPrompt: StateFlow<String?> = _pendingAIPrompt.asStateFlow()

    /** 记录成功等全局提示 toast */
    private val _recordToast = MutableStateFlow<String?>(null)
    val recordToast: StateFlow<String?> = _recordToast.asStateFlow()

    /** AI tab 发送前挂起的图片 */
    private val _draftImages = MutableStateFlow<List<DraftImage>>(emptyList())
    val draftImages: StateFlow<List<DraftImage>> = _draftImages.asStateFlow()

    /** 当整套菜单正在生成时为 true */
    private val _isRegeneratingMenu = MutableStateFlow(false)
    val isRegeneratingMenu: StateFlow<Boolean> = _isRegeneratingMenu.asStateFlow()

    /** 仅在这些 MealType 正在生成时对应卡片显示骨架态 */
    private val _regeneratingMealTypes = MutableStateFlow<Set<MealType>>(emptySet())
    val regeneratingMealTypes: StateFlow<Set<MealType>> = _regeneratingMealTypes.asStateFlow()

    // ---------------------------------------------------------------- 数据状态
    /** 当前选中日期（epochMillis） */
    private val _selectedDate = MutableStateFlow(System.currentTimeMillis())
    val selectedDate: StateFlow<Long> = _selectedDate.asStateFlow()

    private val _localProfile = MutableStateFlow<LocalProfile?>(null)
    val localProfile: StateFlow<LocalProfile?> = _localProfile.asStateFlow()

    private val _sampleMenu = MutableStateFlow<SampleMenu?>(null)
    val sampleMenu: StateFlow<SampleMenu?> = _sampleMenu.asStateFlow()

    private val _accessToken = MutableStateFlow<String?>(null)
    val accessToken: StateFlow<String?> = _accessToken.asStateFlow()

    private val _membership = MutableStateFlow<ServerMembership?>(null)
    val membership: StateFlow<ServerMembership?> = _membership.asStateFlow()

    private val _records = MutableStateFlow<List<Record>>(emptyList())
    val records: StateFlow<List<Record>> = _records.asStateFlow()

    private val _insights = MutableStateFlow(UserInsights())
    val insights: StateFlow<UserInsights> = _insights.asStateFlow()

    // ---------------------------------------------------------------- Repositories
    /** 全局共享的 GeminiClient */
    val geminiClient: GeminiClient = GeminiClient()
    val memoryStore: MemoryStore
    val chatSession: ChatSession

    /** 长期不活跃（>= 7 天）后清空登录态 */
    private val loginInactivityLimitMs = 7L * 24 * 60 * 60 * 1000

    /**
     * Order matters here: the profile and token are restored before the scope is read, and
     * memoryStore and chatSession must be assigned inside init because they are non-null vals that
     * the hooks and later methods use.
     */
    init {
        // 加载本地缓存
        _localProfile.value = LocalStore.loadProfile()
        // Onboarding counts as done whenever a saved profile exists; no separate onboarding flag
        // is read.
        if (_localProfile.value != null) _hasCompletedOnboarding.value = true

        // 登录态超过 7 天未活跃则启动时即清
        val lastActive = LocalStore.lastActiveAt
        val storedToken = LocalStore.token
        // The stored token is dropped only when a last-active time exists and is at least 7 days
        // old. For example, last active 8 days ago clears it, while a missing last-active time
        // keeps the token.
        _accessToken.value = if (storedToken != null && lastActive != null &&
            System.currentTimeMillis() - lastActive >= loginInactivityLimitMs) {
            LocalStore.token = null; null
        } else storedToken
        // 启动到此刻视为一次活跃
        LocalStore.lastActiveAt = System.currentTimeMillis()

        // Records and the menu are loaded for whatever userId LocalStore holds, even if the token
        // was just cleared above.
        val scope = currentScope()
        _records.value = LocalStore.loadRecords(scope)
        _sampleMenu.value = LocalStore.loadMenu(scope)
        // Runs after records and profile are set because insights are computed from both flows.
        refreshInsights()

        memoryStore = MemoryStore(EncryptedLocalMemoryRepository(scope), viewModelScope)
        // The scope is passed as a lambda, so the session reads the scope current at each call
        // rather than the one captured at construction.
        chatSession = ChatSession(memoryStore, viewModelScope) { currentScope() }

        // 默认钩子 + Gemini 统一回复 hook + meals 重生成 hook
        chatSession.registerDefaultHooks()
        chatSession.dispatcher.register(GeminiUnifiedReplyHook(this, chatSession, memoryStore, geminiClient))
        chatSession.dispatcher.register(GeminiMealsRegenHook(this, geminiClient))

        // 启动后立刻 pull 一次记忆
        viewModelScope.launch {
            // The reload is launched asynchronously, so code running right after construction
            // cannot assume memories are already loaded.
            memoryStore.reload()
        }
    }

    /**
     * This string partitions records, menu, chat messages and encrypted memories, so changing
     * userId changes which data every later load and save touches.
     */
    private fun currentScope(): String = LocalStore.userId ?: "anonymous"

    /**
     * Derived only from the in-memory token, not from LocalStore.
     */
    val isLoggedIn: Boolean get() = _accessToken.value != null
    /**
     * Any non-null membership counts; its contents are not inspected.
     */
    val isMember: Boolean get() = _membership.value != null

    // ---------------------------------------------------------------- 状态变更入口
    fun selectTab(tab: MainTab) { _currentTab.value = tab }

    fun showLogin() { _isLoginSheetShowing.value = true }
    fun dismissLogin() { _isLoginSheetShowing.value = false }

    fun showPaywall() { _isPaywallShowing.value = true }
    fun dismissPaywall() { _isPaywallShowing.value = false }

    fun setSelectedDate(epochMs: Long) { _selectedDate.value = epochMs }

    fun consumePendingPrompt() { _pendingAIPrompt.value = null }
    fun setPendingAIPrompt(text: String) { _pendingAIPrompt.value = text }

    fun completeSplash() { _showSplash.value = false }

    // ---------------------------------------------------------------- 权限门
    /**
     * 未登录 → 弹登录；已登录 → 执行 action。
     */
    fun requireLogin(action: () -> Unit) {
        // The action is not queued; after a successful login the caller has to invoke it again.
        if (isLoggedIn) action() else showLogin()
    }

    /**
     * 未登录 → 弹登录；已登录非会员 → 弹 paywall；会员 → 执行 action。
     */
    fun requireMembership(action: () -> Unit) {
        // Login is checked first, so a signed-out user with a leftover membership value is still
        // sent to login.
        when {
            !isLoggedIn -> showLogin()
            isMember -> action()
            else -> showPaywall()
        }
    }

    /** 弹 toast 并在 `seconds` 秒后自动清除（若期间未被替换） */
    private fun showToastForSeconds(text: String, seconds: Long = 2) {
        _recordToast.value = text
        viewModelScope.launch {
            delay(seconds * 1000)
            // The clear happens only if the same text is still shown. For example, toast A at 0 s
            // and B at 1 s: A's timer at 2 s leaves B, and B clears at 3 s. Two identical texts in
            // a row are cleared by the first timer.
            if (_recordToast.value == text) _recordToast.value = null
        }
    }

    // -------------------------------------------------------------- Auth
    /** 登录成功后落 token + userId 并触发本地记录重载 */
    fun saveLogin(token: String, refreshToken: String, userId: String) {
        // Token and userId are stored before the rebind, so it reloads the new user's scope, and
        // refreshMembership reads a token that is already set.
        _accessToken.value = token
        LocalStore.token = token
        LocalStore.refreshToken = refreshToken
        LocalStore.userId = userId
        LocalStore.lastActiveAt = System.currentTimeMillis()
        rebindForCurrentScope()
        refreshMembership()
    }

    /** 用户操作入口调用：先判定空闲是否超期，再滑动活跃时间，未过期则刷新 token。 */
    fun touchActivity() {
        val now = System.currentTimeMillis()
        // The previous timestamp is read before being overwritten, so the idle gap is measured
        // from the last action. The new time is saved even when signed out.
        val last = LocalStore.lastActiveAt
        LocalStore.lastActiveAt = now
        if (LocalStore.token == null) return

        // Last active 7 days and 1 hour ago clears the session and prompts; 6 days ago goes on to
        // a token refresh.
        if (last != null && now - last >= loginInactivityLimitMs) {
            clearAuthAndPromptLogin("超过 7 天未活跃，请重新登录")
            return
        }

        // Without a refresh token, the current access token is kept and no request is made.
        val refresh = LocalStore.refreshToken ?: return
        viewModelScope.launch {
            try {
                // Any thrown error, network failures included, ends in clearing the session.
                val resp = ApiClient.refresh(refresh)
                _accessToken.value = resp.accessToken
                LocalStore.token = resp.accessToken
                LocalStore.refreshToken = resp.refreshToken
                refreshMembership()
            } catch (t: Throwable) {
                Log.w("Auth", "refresh 失败：${t.message}")
                clearAuthAndPromptLogin("登录已过期，请重新登录")
            }
        }
    }

    /** 登录失效 → 清登录态 + rebind + 弹登录 + toast */
    fun handleAuthExpired() {
        // Picks the toast text: an expired session versus a user who was never signed in and tried
        // AI recognition.
        val wasLoggedIn = _accessToken.value != null
        _accessToken.value = null
        LocalStore.token = null
        LocalStore.refreshToken = null
        _membership.value = null
        // userId is kept, so the rebind reloads the same user's scope rather than switching to
        // anonymous.
        rebindForCurrentScope()
        showLogin()
        showToastForSeconds(
            if (wasLoggedIn) "登录已过期，请重新登录" else "请先登录再使用 AI 识别",
        )
    }

    /** 会员失效 → 弹 paywall + toast */
    fun handlePaymentRequired() {
        // The login state is left as is; only membership is cleared.
        _membership.value = null
        showPaywall()
        showToastForSeconds("会员已过期，请开通继续使用")
    }

    fun logout() {
        _accessToken.value = null
        LocalStore.token = null
        LocalStore.refreshToken = null
        // userId is cleared before the rebind, so it switches to the "anonymous" scope.
        LocalStore.userId = null
        _membership.value = null
        rebindForCurrentScope()
    }

    /** refresh 失败 / 超期后清登录态 + 弹登录 + toast */
    private fun clearAuthAndPromptLogin(toast: String) {
        // Unlike handleAuthExpired and logout, this does not rebind, so the loaded records, menu
        // and userId stay in place.
        _accessToken.value = null
        LocalStore.token = null
        LocalStore.refreshToken = null
        _membership.value = null
        showLogin()
        showToastForSeconds(toast)
    }

    /** 拉取会员资格（登录后调用） */
    fun refreshMembership() {
        // With no token, membership is cleared synchronously and nothing is fetched.
        val token = _accessToken.value ?: run {
            _membership.value = null; return
        }
        viewModelScope.launch {
            // Any failure yields null, which the app treats as not a member. The token captured
            // before the launch is used even if it changes meanwhile.
            _membership.value = runCatching { ApiClient.getMembership(token) }.getOrNull()
        }
    }

    // -------------------------------------------------------------- Profile
    fun completeOnboarding(heightCm: Double, weightKg: Double, goal: FitnessGoal) {
        // All four daily targets are derived from height, weight and goal.
        val targets = NutritionCalculator.calculate(heightCm, weightKg, goal)
        val profile = LocalProfile(
            heightCm = heightCm,
            weightKg = weightKg,
            goal = goal,
            dailyCalorieTarget = targets.cal,
            dailyProteinG = targets.protein,
            dailyCarbG = targets.carb,
            dailyFatG = targets.fat,
        )
        _localProfile.value = profile
        LocalStore.saveProfile(profile)
        // 立即生成 sample menu
        regenerateMenuRespectingMemories()
        // Set last, after the profile and menu exist, so observers leaving onboarding see both
        // filled in.
        _hasCompletedOnboarding.value = true
    }

    /** 服务端 profile 落本地；缺省的目标值用本地测算补齐 */
    fun applyServerProfile(server: ServerProfile) {
        // Local targets are always computed but used only for fields the server left null.
        val targets = NutritionCalculator.calculate(server.heightCm, server.weightKg, server.goal)
        val profile = LocalProfile(
            heightCm = server.heightCm,
            weightKg = server.weightKg,
            goal = server.goal,
            dailyCalorieTarget = server.dailyCalorieTarget ?: targets.cal,
            dailyProteinG = server.dailyProteinG ?: targets.protein,
            dailyCarbG = server.dailyCarbG ?: targets.carb,
            dailyFatG = server.dailyFatG ?: targets.fat,
        )
        _localProfile.value = profile
        LocalStore.saveProfile(profile)
        // Regenerated because the calorie target may have changed.
        regenerateMenuRespectingMemories()
    }

    /**
     * 修改身高/体重/目标后触发：
     *  1. 重算本地热量/宏量目标
     *  2. 重新生成模板菜单（因 calorieTarget 变化）
     *  3. 异步把 profile 同步到服务端（失败不阻塞 UI）
     */
    fun updateProfile(heightCm: Double? = null, weightKg: Double? = null, goal: FitnessGoal? = null) {
        // A no-op before onboarding: omitted arguments are filled from the existing profile. For
        // example, passing only weightKg keeps the stored height and goal.
        val existing = _localProfile.value ?: return
        val newH = heightCm ?: existing.heightCm
        val newW = weightKg ?: existing.weightKg
        val newG = goal ?: existing.goal
        val targets = NutritionCalculator.calculate(newH, newW, newG)
        val updated = existing.copy(
            heightCm = newH, weightKg = newW, goal = newG,
            dailyCalorieTarget = targets.cal,
            dailyProteinG = targets.protein,
            dailyCarbG = targets.carb,
            dailyFatG = targets.fat,
        )
        _localProfile.value = updated
        LocalStore.saveProfile(updated)
        // 重新生成模板菜单（保留用户偏好避开项）
        regenerateMenuRespectingMemories()

        // 登录态下同步服务端（忽略错误，本地已生效）
        val token = _accessToken.value
        // Only height, weight and goal are uploaded; the targets stay local. Failures are
        // swallowed by runCatching.
        if (token != null) {
            viewModelScope.launch {
                runCatching {
                    ApiClient.upsertProfile(token, updated.heightCm, updated.weightKg, updated.goal)
                }
            }
        }
    }

    /**
     * Records, menu, chat and insights reload synchronously; the memory rebind suspends, so it
     * runs in a coroutine.
     */
    private fun rebindForCurrentScope() {
        val scope = currentScope()
        _records.value = LocalStore.loadRecords(scope)
        _sampleMenu.value = LocalStore.loadMenu(scope)
        chatSession.reloadForScope()
        refreshInsights()
        viewModelScope.launch {
            memoryStore.rebind(EncryptedLocalMemoryRepository(scope))
            // 切换到该 scope 时若没菜单或仍是本地样例菜单则重新生成
            if (_localProfile.value != null && shouldAutoRegenerateMenu()) {
                // Runs after the rebind so that the avoid keywords come from the new scope's
                // memories.
                regenerateMenuRespectingMemories()
            }
        }
    }

    /**
     * True when there is no menu or it is still the local sample. A menu changed through
     * replaceMeals or replaceMeal is marked non-sample, so it is kept.
     */
    private fun shouldAutoRegenerateMenu(): Boolean = _sampleMenu.value?.isLocalSample ?: true

    // -------------------------------------------------------------- Sample menu
    /** 根据 memoryStore 的"避开"记忆重新生成整套 sample menu */
    fun regenerateSampleMenu() {
        regenerateMenuRespectingMemories()
    }

    /**
     * 用一组新餐点替换当前 sampleMenu 中同 mealType 的项。
     * 保留既有 sampleMenu 的 id 与 parentMenuId。
     */
    fun replaceMeals(newMeals: List<SampleMeal>) {
        // A no-op when no menu exists yet.
        val current = _sampleMenu.value ?: return
        // 用 newMeals 替换同 mealType 的项；其它保留
        val merged = mergeMeals(current.meals, newMeals)
        // buildMenu sums macros as doubles and truncates them, so 20.6 g plus 30.7 g of protein
        // becomes 51. It also marks the menu non-sample.
        setMenu(buildMenu(current, merged))
    }

    /** 单餐替换入口 —— 保留其它餐 */
    fun replaceMeal(newMeal: SampleMeal) {
        val current = _sampleMenu.value ?: return
        val merged = mergeMeals(current.meals, listOf(newMeal))
        setMenu(buildMenu(current, merged))
    }

    /** 把 newMeals 按 mealType 覆盖到 base；保持 4 餐的固定顺序 */
    private fun mergeMeals(existing: List<SampleMeal>, incoming: List<SampleMeal>): List<SampleMeal> {
        val mutable = existing.toMutableList()
        for (m in incoming) {
            val idx = mutable.indexOfFirst { it.type == m.type }
            // Replaces the first meal of the same type, or appends a new type. If incoming has
            // duplicate types, the later one wins.
            if (idx >= 0) mutable[idx] = m else mutable.add(m)
        }
        val order = mapOf(MealType.BREAKFAST to 0, MealType.LUNCH to 1, MealType.DINNER to 2, MealType.SNACK to 3)
        // Types not in the map sort last with 99, and the stable sort keeps their relative order.
        // For example, [DINNER, BREAKFAST] becomes [BREAKFAST, DINNER].
        return mutable.sortedBy { order[it.type] ?: 99 }
    }

    /** 以 base 的 id / parentMenuId 与 meals 的合计营养重建菜单 */
    private fun buildMenu(base: SampleMenu, meals: List<SampleMeal>): SampleMenu =
        SampleMenu(
            id = base.id,
            totalCalories = meals.sumOf { it.calories },
            totalProteinG = meals.sumOf { it.proteinG }.toInt(),
            totalCarbG = meals.sumOf { it.carbG }.toInt(),
            totalFatG = meals.sumOf { it.fatG }.toInt(),
            meals = meals,
            isLocalSample = false,
            parentMenuId = base.parentMenuId,
        )

    /**
     * 根据避开关键词用本地模板重新生成整套菜单。
     */
    fun regenerateMenuRespectingMemories() {
        // Needs a profile for the calorie target; otherwise nothing changes.
        val current = _localProfile.value ?: return
        val avoid = combinedAvoidKeywords()
        setMenu(MenuGenerator.generate(current.dailyCalorieTarget, avoid))
    }

    private fun setMenu(menu: SampleMenu) {
        _sampleMenu.value = menu
        // Every menu change is persisted under the scope current at the time of the call.
        LocalStore.saveMenu(menu, currentScope())
    }

    /** 重生成流程中管理"哪些餐显示骨架态"的入口 */
    fun setRegeneratingMealTypes(types: Set<MealType>) { _regeneratingMealTypes.value = types }
    /**
     * Only stores the flags; setting them and clearing them around a regeneration is up to the
     * caller.
     */
    fun setRegeneratingMenu(value: Boolean) { _isRegeneratingMenu.value = value }

    // -------------------------------------------------------------- Records
    /** 追加一条记录并弹出记录成功提示 */
    fun appendRecord(record: Record) {
        val list = _records.value.toMutableList()
        // 默认 occurredAt 较晚 = 排在更前面（保持降序）
        val insertIdx = list.indexOfFirst { it.occurredAt < record.occurredAt }
        if (insertIdx >= 0) list.add(insertIdx, record) else list.add(record)
        _records.value = list
        LocalStore.saveRecords(list, currentScope())
        refreshInsights()
        val caloriePart = when (record.type) {
            RecordType.food -> "${record.totalKcal} kcal"
            // abs makes the burned amount show as positive regardless of the stored sign.
            RecordType.exercise -> "消耗 ${abs(record.totalKcal)} kcal"
            // A body record without a reading shows "0.0 kg".
            RecordType.body -> "${"%.1f".format(record.bodyReading?.weightKg ?: 0.0)} kg"
            RecordType.report -> "体检报告"
        }
        showToastForSeconds("已记录 · $caloriePart")
    }

    /** 删除记录 */
    fun deleteRecord(id: String) {
        // Removes every record with that id. An unknown id leaves the list unchanged but still
        // saves it.
        _records.value = _records.value.filterNot { it.id == id }
        LocalStore.saveRecords(_records.value, currentScope())
        refreshInsights()
    }

    /** 替换一条已有记录（编辑场景） */
    fun updateRecord(record: Record) {
        // Re-sorted because an edit may change occurredAt, which would break the newest-first
        // order that appendRecord relies on.
        _records.value = _records.value.map { if (it.id == record.id) record else it }.sortedByDescending { it.occurredAt }
        LocalStore.saveRecords(_records.value, currentScope())
        refreshInsights()
    }

    /** 按日期过滤 */
    fun recordsOn(epochMs: Long): List<Record> {
        // Days are matched by calendar year and day-of-year in the device's default time zone; one
        // Calendar is reused for all comparisons.
        val cal = Calendar.getInstance()
        cal.timeInMillis = epochMs
        val y = cal.get(Calendar.YEAR)
        val d = cal.get(Calendar.DAY_OF_YEAR)
        return _records.value.filter {
            cal.timeInMillis = it.occurredAt
            cal.get(Calendar.YEAR) == y && cal.get(Calendar.DAY_OF_YEAR) == d
        }
    }

    fun refreshInsights() {
        // Recomputed from scratch on each call, with a null profile allowed.
        _insights.value = UserInsights.computeFrom(_records.value, _localProfile.value)
    }

    /** 从活跃口味记忆 + 最近一次体检避开项汇总，用于餐点重新生成 */
    fun combinedAvoidKeywords(): List<String> {
        // The set removes duplicate keywords shared by memories and the report.
        val set = memoryStore.activeAvoidKeywords.toMutableSet()
        // Only the newest report that has detail contributes; avoid lists from older reports are
        // ignored.
        val lastReport = _records.value
            .filter { it.type == RecordType.report && it.reportDetail != null }
            .maxByOrNull { it.occurredAt }
        lastReport?.reportDetail?.dietaryAvoid?.let { set.addAll(it) }
        return set.toList()
    }

    // -------------------------------------------------------------- AI tab 图片
    fun pushDraft(image: DraftImage) { _draftImages.value = _draftImages.value + image }
    fun removeDraft(id: String) { _draftImages.value = _draftImages.value.filterNot { it.id == id } }

    /**
     * 重置整个应用状态；先取一次当前 scope 再清理。
     */
    fun resetEverything() {
        // The scope is captured before userId is cleared below, so the old user's stored data is
        // the data deleted.
        val scope = currentScope()
        LocalStore.clearRecords(scope)
        LocalStore.clearMenu(scope)
        LocalStore.clearChatMessages(scope)
        chatSession.reset()
        _accessToken.value = null
        _membership.value = null
        _localProfile.value = null
        _sampleMenu.value = null
        _records.value = emptyList()
        // Recomputed with empty records and a null profile, so insights drop any previous totals.
        refreshInsights()
        _currentTab.value = MainTab.TODAY
        LocalStore.token = null
        LocalStore.userId = null
        LocalStore.clearProfile()
        // 加密本地记忆缓存也清空
        viewModelScope.launch {
            // The memory cache is cleared asynchronously, after the synchronous resets have
            // already run; then the store follows the signed-out scope, as records and menu do.
            memoryStore.clearLocalCache()
            memoryStore.rebind(EncryptedLocalMemoryRepository(currentScope()))
        }
        // Cleared last, after all state above is reset, so the onboarding screen starts from empty
        // data.
        _hasCompletedOnboarding.value = false
    }
}
