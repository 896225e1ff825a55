/*
 * Shows a bottom sheet for changing when a record happened. Date mode, custom date, hour and
 * minute live as state in RecordTimeEditor. The date, time and meal-type sections hold none of
 * that state and send edits back through callbacks. The confirm button merges the four values into
 * one local timestamp at minute precision and passes a copied record to onRecordChange. Meal-type
 * taps are sent immediately instead of on confirm. The Material date picker works in UTC
 * midnights, and midnightOfSameDay converts between that day and the local calendar day in both
 * directions.
 */
package com.dortavia.aifit.ui.main.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import kotlinx.coroutines.flow.distinctUntilChanged
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 改记录时间的 sheet。日期三档（今天 / 昨天 / 早先）+ 24 小时制时、分 wheel，精度到分钟。
 *
 * 早先：用 [DatePicker] 指定前天及更早的某一天。食物记录另可改餐别。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordTimeEditor(
    record: Record,
    onRecordChange: (Record) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, so the wheels and confirm
    // button are not hidden behind a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Remembered without keys, so the wheels start from the occurredAt seen on first composition;
    // a later change to record does not reset hour or minute.
    val cal = remember {
        Calendar.getInstance().apply { timeInMillis = record.occurredAt }
    }
    val initialHour = cal.get(Calendar.HOUR_OF_DAY)
    val initialMin = cal.get(Calendar.MINUTE)

    // 今天 / 昨天 / 早先 规则：occurredAt 落在当天 → 今天；落在昨天 → 昨天；更早 → 早先（DatePicker）。
    val initialDateMode = remember {
        // Evaluated once against the clock at first composition; the mode stays as chosen even if
        // the sheet stays open past midnight.
        val target = Calendar.getInstance().apply { timeInMillis = record.occurredAt }
        val today = Calendar.getInstance()
        // Calendar.add on DAY_OF_YEAR rolls across month and year boundaries, so the first day of
        // a year still yields the last day of the previous year.
        val yest = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        when {
            // Both calendars use the default time zone, so "today" means the device's local day.
            isSameDay(target, today) -> DateMode.TODAY
            isSameDay(target, yest) -> DateMode.YESTERDAY
            else -> DateMode.EARLIER
        }
    }

    var dateMode by remember { mutableStateOf(initialDateMode) }
    // When the record is not already earlier than yesterday, the default is two days ago at the
    // current time of day, the latest day the picker accepts; the time-of-day part is discarded on
    // confirm.
    var customDate by remember {
        mutableStateOf(
            if (initialDateMode == DateMode.EARLIER) record.occurredAt
            else Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -2) }.timeInMillis,
        )
    }
    // Int states for the two wheels; they are merged into the timestamp only when confirm is
    // tapped.
    var hour by remember { mutableIntStateOf(initialHour) }
    var minute by remember { mutableIntStateOf(initialMin) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Header(title = titleFor(record.type), onCancel = onDismiss)

            // weight(1f, fill = false) lets this scrolling area shrink when content is taller than
            // the sheet, keeping the confirm button visible below it.
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = DSSpacing.xl)
                    .padding(top = DSSpacing.md, bottom = DSSpacing.lg),
                verticalArrangement = Arrangement.spacedBy(DSSpacing.xl),
            ) {
                DateSection(
                    mode = dateMode,
                    onModeChange = { dateMode = it },
                    customDate = customDate,
                    onCustomDateChange = { customDate = it },
                )
                TimeSection(
                    hour = hour, onHourChange = { hour = it },
                    minute = minute, onMinuteChange = { minute = it },
                )
                // The meal-type change goes out at once as a copy of the current record,
                // independent of the unconfirmed time edits above.
                if (record.type == RecordType.food) {
                    // 只有食物记录才有餐别
                    MealTypeSection(
                        current = record.mealType,
                        onChange = { onRecordChange(record.copy(mealType = it)) },
                    )
                }
            }

            // 底部确定按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpacing.xl, vertical = DSSpacing.lg)
                    .height(50.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(DSColors.sage)
                    .clickable {
                        // The base date is taken from the clock at tap time, so TODAY and
                        // YESTERDAY are relative to the moment of confirming, not of opening.
                        // Example: YESTERDAY, hour 7, minute 5 gives yesterday 07:05:00.000 local
                        // time.
                        val base = Calendar.getInstance().apply {
                            when (dateMode) {
                                DateMode.TODAY -> Unit
                                DateMode.YESTERDAY -> add(Calendar.DAY_OF_YEAR, -1)
                                // Only the date of customDate matters here; its time of day is
                                // overwritten by the wheel values set below.
                                DateMode.EARLIER -> {
                                    timeInMillis = customDate
                                }
                            }
                            set(Calendar.HOUR_OF_DAY, hour)
                            set(Calendar.MINUTE, minute)
                            set(Calendar.SECOND, 0)
                            set(Calendar.MILLISECOND, 0)
                        }
                        // The updated record is emitted before the sheet closes; cancelling or
                        // dismissing the sheet by other means never calls onRecordChange for the
                        // time.
                        onRecordChange(record.copy(occurredAt = base.timeInMillis))
                        onDismiss()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "确定",
                    color = Color.White,
                    style = DSText.bodyMedium(15.sp),
                )
            }
        }
    }
}

/**
 * Title block plus a cancel action; cancel only calls onCancel and discards unconfirmed date and
 * time edits.
 */
@Composable
private fun Header(title: String, onCancel: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xl)
            .padding(top = DSSpacing.lg, bottom = DSSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = "改时间",
                color = DSColors.avocado700,
                style = DSText.hand(15.sp),
            )
            Text(
                text = title,
                color = DSColors.textPrimary,
                style = DSText.heading(20.sp),
            )
        }
        Box(
            modifier = Modifier
                .clickable { onCancel() }
                .padding(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "取消",
                color = DSColors.textMuted,
                style = DSText.caption(13.sp),
            )
        }
    }
}

/**
 * The when has no else branch, so every RecordType value needs a branch here for this to compile.
 */
private fun titleFor(type: RecordType): String = when (type) {
    RecordType.food -> "这顿是什么时候吃的"
    RecordType.exercise -> "这次是什么时候做的"
    RecordType.body -> "什么时候称的"
    RecordType.report -> "什么时候检查的"
}

/**
 * Muted small label with wider letter spacing, shared by all three sections.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text = text,
        color = DSColors.textMuted,
        style = DSText.label(11.sp).copy(letterSpacing = 1.2.sp),
    )
}

/**
 * Row of mode chips, plus a date row that opens a DatePickerDialog when the mode is EARLIER; it
 * only reports choices upward through its callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateSection(
    mode: DateMode,
    onModeChange: (DateMode) -> Unit,
    customDate: Long,
    onCustomDateChange: (Long) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel("日期")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equal-width chip per DateMode entry, in declaration order; tapping only switches
            // mode and does not touch customDate.
            for (m in DateMode.entries) {
                val selected = mode == m
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(if (selected) DSColors.sage else DSColors.cardSubtle)
                        .clickable { onModeChange(m) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = m.title,
                        color = if (selected) Color.White else DSColors.textPrimary,
                        style = DSText.bodyMedium(14.sp),
                    )
                }
            }
        }
        // showPicker is remembered inside this branch, so leaving EARLIER drops it and an open
        // dialog closes.
        if (mode == DateMode.EARLIER) {
            var showPicker by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .clickable { showPicker = true }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("指定哪一天", color = DSColors.textMuted, style = DSText.caption(12.sp))
                Spacer(Modifier.weight(1f))
                // SimpleDateFormat uses the default time zone, so the text shows the local
                // calendar day of customDate.
                Text(
                    text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(customDate)),
                    color = DSColors.sage,
                    style = DSText.body(14.sp),
                )
            }
            if (showPicker) {
                // State is created fresh each time the dialog opens, seeded from the current
                // customDate. Converting to UTC midnight avoids an off-by-one day: local 01:00 at
                // UTC+8 on day D is 17:00 UTC on D−1, but the picker is seeded with D's UTC
                // midnight.
                val state = rememberDatePickerState(
                    initialSelectedDateMillis = midnightOfSameDay(customDate, TimeZone.getDefault(), UTC),
                    selectableDates = object : SelectableDates {
                        // 拒绝今天 / 昨天（落到对应预置模式），只允许 ≤ 前天。
                        // The picker's days are UTC midnights, so the limit is the local day two
                        // days ago, taken to its UTC midnight.
                        override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                            // Recomputed on each call from the current clock, so the limit tracks
                            // the actual day while the dialog is open.
                            val limit = Calendar.getInstance().apply {
                                add(Calendar.DAY_OF_YEAR, -2)
                            }
                            return utcTimeMillis <= midnightOfSameDay(limit.timeInMillis, TimeZone.getDefault(), UTC) // target ≤ 前天 才允许
                        }
                    },
                )
                // If no date is selected when confirming, customDate stays unchanged; either
                // button just closes the dialog.
                DatePickerDialog(
                    onDismissRequest = { showPicker = false },
                    confirmButton = {
                        TextButton(onClick = {
                            // The picked UTC midnight becomes the same day's local midnight.
                            state.selectedDateMillis?.let { onCustomDateChange(midnightOfSameDay(it, UTC, TimeZone.getDefault())) }
                            showPicker = false
                        }) { Text("确定") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showPicker = false }) { Text("取消") }
                    },
                ) {
                    // Shows the calendar for the state above; the selectableDates rule keeps today
                    // and yesterday unselectable.
                    DatePicker(state = state)
                }
            }
        }
    }
}

// =====================================================================================
// 时间：24h 双列 wheel（无 AM/PM 列）
// =====================================================================================

@Composable
private fun TimeSection(
    hour: Int,
    onHourChange: (Int) -> Unit,
    minute: Int,
    onMinuteChange: (Int) -> Unit,
) {
    // Two wheels side by side, 0–23 hours and 0–59 minutes, each reporting its centred value
    // upward.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel("时间 · 24 小时制")
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hours run 0..23, so the index equals the hour and no AM/PM mapping is needed.
            WheelPicker(
                range = 0..23,
                selected = hour,
                onSelected = onHourChange,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            Text(
                ":",
                color = DSColors.textPrimary,
                style = DSText.heading(26.sp).copy(fontWeight = FontWeight.SemiBold),
            )
            // Minutes run 0..59 at single-minute steps, matching the minute precision of the
            // confirmed timestamp.
            WheelPicker(
                range = 0..59,
                selected = minute,
                onSelected = onMinuteChange,
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

/**
 * Scrollable column of values that snaps to items. With a 160dp box, 40dp items and 60dp padding
 * above and below, the item at firstVisibleItemIndex sits centred when its offset is 0 (60 + 40/2
 * = 80, half of 160). So the first visible index identifies the centred value.
 */
@Composable
private fun WheelPicker(
    range: IntRange,
    selected: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val values = remember(range) { range.toList() }
    val itemHeight = 40.dp
    // Starts scrolled so the selected value is centred; the index is value minus range.first,
    // clamped at 0.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (selected - range.first).coerceAtLeast(0),
    )

    // 滚动时把当前居中值回调；与最新的 selected 比较，滚回起始值也会回调
    val currentSelected by rememberUpdatedState(selected)
    // Keyed only on listState, so the collector runs for the composable's lifetime. It emits a new
    // index each time the centred item changes. Example: first visible index 5 with offset 25 px
    // gives 6.
    LaunchedEffect(listState) {
        snapshotFlow {
            // 第一项滚出超过 20px 就把下一项当作中心
            listState.firstVisibleItemIndex + (if (listState.firstVisibleItemScrollOffset > 20) 1 else 0)
        }
            .distinctUntilChanged()
            .collect { idx ->
                val v = values.getOrNull(idx)
                // currentSelected comes from rememberUpdatedState, so the comparison uses the
                // latest selected rather than the value captured at launch. An index past the list
                // end gives null and is ignored.
                if (v != null && v != currentSelected) onSelected(v)
            }
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = 60.dp),
            flingBehavior = rememberSnapFlingBehavior(listState),
        ) {
            // Styling fades with distance from the selected value. Example: selected 7, item 9 has
            // distance 2, so it gets caption 14sp in textMuted; distance 3 or more also gets
            // reduced alpha.
            items(values) { v ->
                val distance = (v - selected).let { if (it < 0) -it else it }
                val style = when {
                    distance == 0 -> DSText.heading(22.sp)
                    distance == 1 -> DSText.body(16.sp)
                    else -> DSText.caption(14.sp)
                }
                val color = when {
                    distance == 0 -> DSColors.sage
                    distance == 1 -> DSColors.textPrimary
                    distance == 2 -> DSColors.textMuted
                    else -> DSColors.textMuted.copy(alpha = 0.6f)
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight),
                    contentAlignment = Alignment.Center,
                ) {
                    // padStart pads one-digit values, so 5 renders as "05".
                    Text(
                        text = v.toString().padStart(2, '0'),
                        color = color,
                        style = style,
                    )
                }
            }
        }
    }
}

// =====================================================================================
// 餐别
// =====================================================================================

@Composable
private fun MealTypeSection(current: MealType?, onChange: (MealType) -> Unit) {
    // Four fixed meal-type chips. A null current highlights none, and each tap reports the type at
    // once, even if it is already selected.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionLabel("餐别")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (t in listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER, MealType.SNACK)) {
                val selected = current == t
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(if (selected) DSColors.sage else DSColors.cardSubtle)
                        .clickable { onChange(t) }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = t.displayName,
                        color = if (selected) Color.White else DSColors.textPrimary,
                        style = DSText.bodyMedium(13.sp),
                    )
                }
            }
        }
    }
}

/**
 * Compares year and day-of-year in each calendar's own zone; callers here pass calendars in the
 * default zone.
 */
private fun isSameDay(a: Calendar, b: Calendar): Boolean =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
        a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

/**
 * Zone the Material date picker uses for its day values.
 */
private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

/** Midnight in [to] of the calendar day that [millis] falls on in [from]. */
private fun midnightOfSameDay(millis: Long, from: TimeZone, to: TimeZone): Long {
    // Reads year, month and day as seen in from. Example: local 01:00 at UTC+8 on day D is 17:00
    // UTC of D−1, yet with from as the default zone the day read is D.
    val day = Calendar.getInstance(from).apply { timeInMillis = millis }
    return Calendar.getInstance(to).apply {
        // clear() resets every field, so only the set date remains and the result is exactly
        // midnight in to. Without it, the current time of day from getInstance would remain.
        clear()
        set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
    }.timeInMillis
}
