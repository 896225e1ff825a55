/*
 * Builds the daily tab: it collects the profile, sample menu, records, selected date and draft
 * images from AppViewModel as lifecycle-aware state and lays them out in one LazyColumn. The
 * selected date decides which sections appear. The record entry card shows only for today or
 * earlier, the empty placeholder only for past days with no records, and the AI menu only for
 * today or tomorrow. The day's food and exercise records are summed into the totals shown by
 * NutritionCard. Taps on the draft banner, entry card, a meal or a record set local state, and the
 * matching sheet is drawn after the list and closes by resetting that state.
 */
package com.dortavia.aifit.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordInputMode
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.data.models.SampleMeal
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.components.FMIcon
import com.dortavia.aifit.ui.main.today.CalendarStrip
import com.dortavia.aifit.ui.main.today.MealCard
import com.dortavia.aifit.ui.main.today.NutritionCard
import com.dortavia.aifit.ui.main.today.RecordEntryCard
import com.dortavia.aifit.ui.main.today.RecordRow
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.math.abs

/**
 * Each collected value recomposes the tab when its flow emits, and the derived values below are
 * recomputed from them on every pass.
 */
@Composable
fun TodayTab(app: AppViewModel) {
    val profile by app.localProfile.collectAsStateWithLifecycle()
    val sampleMenu by app.sampleMenu.collectAsStateWithLifecycle()
    val records by app.records.collectAsStateWithLifecycle()
    val selectedDate by app.selectedDate.collectAsStateWithLifecycle()
    val draftImages by app.draftImages.collectAsStateWithLifecycle()

    // These flags use plain remember, so an open sheet or expanded card resets when TodayTab
    // leaves composition.
    var showCalendarSheet by remember { mutableStateOf(false) }
    var showNutritionSheet by remember { mutableStateOf(false) }
    var showCaptureSheet by remember { mutableStateOf(false) }
    // Sets the mode the capture sheet opens in. The draft banner opens the sheet without touching
    // it, so the banner reuses the last mode the entry card chose, or photo if none was chosen
    // yet.
    var captureMode by remember { mutableStateOf(RecordInputMode.photo) }
    var selectedMealForDetail by remember { mutableStateOf<SampleMeal?>(null) }
    var selectedRecordForDetail by remember { mutableStateOf<Record?>(null) }

    // Recomputed on each composition, so after midnight picking a day moves today on as well.
    val today = Calendar.getInstance().apply { startOfDay() }.timeInMillis
    // Local midnight of today plus 86,400,000 ms, passed to CalendarStrip as maxDate.
    val tomorrow = today + 24 * 60 * 60 * 1000
    // Both sides are truncated to midnight, so any time on today counts as recordable but not as
    // past. For example, 15:00 today gives canRecord true and isPast false.
    val canRecord = startOfDay(selectedDate) <= today
    val isPast = startOfDay(selectedDate) < today
    // Compares local calendar days through the helpers below rather than raw milliseconds.
    val showAIMenu = isToday(selectedDate) || isTomorrow(selectedDate)
    // Keyed on records as well as the date, so a new or deleted record rebuilds the list even when
    // the date stays the same.
    val dayRecords = remember(selectedDate, records) { app.recordsOn(selectedDate) }

    // Consumed totals count only food records. Exercise records are summed separately and never
    // offset these values here.
    val totalKcal = dayRecords.filter { it.type == RecordType.food }.sumOf { it.totalKcal }
    // abs makes burned calories positive whatever sign exercise records carry. Note that it
    // applies to the sum, so records of -300 and -100 give 400.
    val exerciseKcal = abs(dayRecords.filter { it.type == RecordType.exercise }.sumOf { it.totalKcal })
    val protein = dayRecords.filter { it.type == RecordType.food }.sumOf { it.totalProtein }
    val carb = dayRecords.filter { it.type == RecordType.food }.sumOf { it.totalCarb }
    val fat = dayRecords.filter { it.type == RecordType.food }.sumOf { it.totalFat }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(DSColors.background),
        contentPadding = PaddingValues(horizontal = DSSpacing.lg, vertical = DSSpacing.md),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.xl),
    ) {
        // 日期导览
        item {
            // A date change goes to the view model instead of local state, and the new date comes
            // back through the collected selectedDate.
            CalendarStrip(selectedDate = selectedDate, onSelect = app::setSelectedDate, expanded = showCalendarSheet, onToggleExpand = { showCalendarSheet = !showCalendarSheet }, maxDate = tomorrow)
        }

        // 待识别草稿
        if (draftImages.isNotEmpty()) {
            item {
                DraftBanner(count = draftImages.size, onTap = { showCaptureSheet = true })
            }
        }

        // 营养摘要
        profile?.let { p ->
            item {
                NutritionCard(
                    profile = p,
                    consumedCal = totalKcal,
                    burnedCal = exerciseKcal,
                    consumedProtein = protein,
                    consumedCarb = carb,
                    consumedFat = fat,
                    expanded = showNutritionSheet,
                    onToggleExpand = { showNutritionSheet = !showNutritionSheet }
                )
            }
        }

        // 记录入口 —— 未来日期不显示（不能补未来的）
        if (canRecord) {
            item {
                // The mode is set before the flag, in the same callback, so the sheet opens in the
                // tapped source's mode.
                RecordEntryCard(onTap = { source -> captureMode = inputModeFor(source); showCaptureSheet = true })
            }
        }

        // 当日记录（用户输入）
        if (dayRecords.isNotEmpty()) {
            item {
                DayRecordsHeader(records = dayRecords, selectedDate = selectedDate)
            }
            // Rows are keyed by record id, so ids must be unique within the day for the LazyColumn
            // to accept them.
            items(dayRecords, key = { it.id }) { rec ->
                RecordRow(record = rec, onTap = { selectedRecordForDetail = rec })
            }
        } else if (isPast) {
            // 过去日期空态
            item {
                EmptyStatePlaceholder(title = "这一天没有记录", subtitle = "可以补记，记录时把时间改到这一天")
            }
        }

        // AI 食谱（只在今日/明日）
        sampleMenu?.let { menu ->
            if (showAIMenu) {
                item { AiMenuHeader() }
                items(menu.meals, key = { it.id }) { meal ->
                    MealCard(meal = meal, suggestedTime = suggestedTimeFor(meal), onTapDetail = { selectedMealForDetail = meal })
                }
            }
        }

        // 尾部
        item {
            TodayTabFooter()
        }
    }

    // Sheets
    if (showCaptureSheet) {
        // The sheets are drawn outside the LazyColumn, so they overlay the list rather than
        // scrolling with it.
        RecordCaptureSheet(app = app, initialMode = captureMode, onDismiss = { showCaptureSheet = false })
    }
    // Any non-null selected meal shows its sheet, and dismissing clears the selection.
    selectedMealForDetail?.let { meal ->
        MealDetailSheet(app = app, meal = meal, onDismiss = { selectedMealForDetail = null })
    }
    selectedRecordForDetail?.let { rec ->
        RecordDetailSheet(app = app, record = rec, onClose = { selectedRecordForDetail = null })
    }
}

@Composable
private fun DraftBanner(
    count: Int,
    onTap: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // clip comes before background so the tint takes the rounded shape, and clickable comes before
    // padding so the padded area is tappable too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DSColors.warning.copy(alpha = 0.08f))
            .clickable { onTap() }
            .padding(DSSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(16.dp), tint = DSColors.warning)
        Spacer(Modifier.width(DSSpacing.md))
        Text(
            "$count 张照片等待识别",
            color = DSColors.textPrimary,
            style = DSText.body(14.sp)
        )
        // The weighted spacer takes the leftover width and pushes "查看" to the right edge.
        Spacer(Modifier.weight(1f))
        Text("查看", color = DSColors.avocado700, style = DSText.caption(12.sp))
    }
}

@Composable
private fun DayRecordsHeader(records: List<Record>, selectedDate: Long) {
    // statsHand counts only meals and workouts, so a day holding only weight or report records
    // shows its record count instead of the "还没记录" fallback.
    val counted = records.any { it.type == RecordType.food || it.type == RecordType.exercise }
    // Any other day is formatted by month and day in local time. For example, 5 March gives "3 月 5
    // 日的记录".
    val title = if (isToday(selectedDate)) "今天的记录"
        else SimpleDateFormat("M 月 d 日的记录", Locale.CHINESE).format(Date(selectedDate))
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(title, color = DSColors.textPrimary, style = DSText.title1(20.sp).copy(fontWeight = FontWeight.Normal))
        Spacer(Modifier.weight(1f))
        // Tracing it: two food records plus one weight record give "2 顿", while three weight
        // records alone give "3 条".
        Text(
            if (counted) statsHand(records) else "${records.size} 条",
            color = DSColors.textMuted,
            style = DSText.hand(15.sp)
        )
    }
}

@Composable
private fun AiMenuHeader() {
    // Mirrors the records header layout so both section titles line up at the same inset.
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FMIcon.sparkle(size = 18.dp, tint = DSColors.avocado700)
        Spacer(Modifier.width(6.dp))
        Text("AI 食谱", color = DSColors.textPrimary, style = DSText.title1(20.sp).copy(fontWeight = FontWeight.Normal))
        Spacer(Modifier.weight(1f))
        Text("点一道菜看做法", color = DSColors.textMuted, style = DSText.caption(11.sp))
    }
}

@Composable
private fun TodayTabFooter() {
    // Always the last list item, shown whether or not any other section is present.
    Text(
        "热量与营养均为 AI 估算，仅供参考",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DSSpacing.md),
        color = DSColors.textMuted,
        style = DSText.caption(11.sp),
        textAlign = TextAlign.Center,
    )
}

/** The entry card's buttons share their names with the capture sheet's input modes. */
private fun inputModeFor(source: RecordSource): RecordInputMode =
    when (source) {
        RecordSource.photo -> RecordInputMode.photo
        RecordSource.album -> RecordInputMode.album
        RecordSource.voice -> RecordInputMode.voice
        // The entry card has no manual button; typing is the nearest input.
        RecordSource.text, RecordSource.manual -> RecordInputMode.text
    }

@Composable
private fun EmptyStatePlaceholder(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    // clip precedes background so the subtle card color follows the 20 dp corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(DSColors.cardSubtle)
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("📭", style = DSText.heading(32.sp))
        Text(
            title,
            color = DSColors.textPrimary,
            style = DSText.title2(15.sp)
        )
        Text(
            subtitle,
            color = DSColors.textMuted,
            style = DSText.body(12.sp)
        )
    }
}

// Short summary of the day's records, e.g. "2 顿 · 1 次运动"
private fun statsHand(records: List<Record>): String {
    // Other record types are ignored. So one exercise and no food gives "1 次运动", and a list with
    // neither falls back to "还没记录".
    val meals = records.count { it.type == RecordType.food }
    val workouts = records.count { it.type == RecordType.exercise }
    val parts = mutableListOf<String>()
    if (meals > 0) parts.add("$meals 顿")
    if (workouts > 0) parts.add("$workouts 次运动")
    return if (parts.isEmpty()) "还没记录" else parts.joinToString(" · ")
}

/**
 * The when has no else branch, so it must cover every MealType value to compile. Snacks get a
 * label with no time range.
 */
private fun suggestedTimeFor(meal: SampleMeal): String =
    when (meal.type) {
        MealType.BREAKFAST -> "早 7:00 - 9:00"
        MealType.LUNCH -> "午 12:00 - 13:00"
        MealType.DINNER -> "晚 18:00 - 19:30"
        MealType.SNACK -> "加餐"
    }

/**
 * Uses a fresh Calendar in the default time zone. For example, 15:30 on some day becomes
 * 00:00:00.000 of that same local day.
 */
private fun startOfDay(epochMs: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = epochMs
        startOfDay()
    }.timeInMillis

// Truncates the calendar to local midnight
private fun Calendar.startOfDay() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/**
 * Year and day of year are both compared, so the same day-of-year number in another year does not
 * match.
 */
private fun isToday(epochMs: Long): Boolean {
    val a = Calendar.getInstance().apply { timeInMillis = epochMs }
    val b = Calendar.getInstance()
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}

private fun isTomorrow(epochMs: Long): Boolean {
    val a = Calendar.getInstance().apply { timeInMillis = epochMs }
    // add rolls over year ends. On 31 December, b becomes 1 January of the next year, so the year
    // check still matches a date on that next day.
    val b = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
