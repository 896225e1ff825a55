/*
 * A Compose date picker strip that shows either a swipeable one-week row or a swipeable month
 * grid, chosen by the caller's expanded flag. Both pagers open on their last page, which is the
 * current week or month, so older periods are reached by swiping back and there are no pages after
 * the current one. Each page turns its offset into local-midnight timestamps, through weekDays or
 * a month cell list, and renders every day with DayDot. DayDot compares each day with selected and
 * the current time through isSameDay, and disables days after maxDate. Selection and toggling are
 * only reported upward via onSelect and onToggleExpand; apart from pager position and remembered
 * day lists, no state is held here.
 */
package com.dortavia.aifit.ui.main.today

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 日历条：折叠周 + 展开整月。选中日高亮，晚于 maxDate 的日期不可选。
 */
@Composable
fun CalendarStrip(
    selectedDate: Long,
    onSelect: (Long) -> Unit,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    maxDate: Long,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each branch animates on its own, so during a toggle the fading-out view and the
        // fading-in view briefly share this Column.
        AnimatedVisibility(visible = !expanded, enter = fadeIn(), exit = fadeOut()) {
            CollapsedWeek(selectedDate, onSelect, maxDate, onToggleExpand)
        }
        AnimatedVisibility(
            visible = expanded,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically(),
        ) {
            ExpandedMonth(selectedDate, onSelect, maxDate, onToggleExpand)
        }
    }
}

@Composable
private fun CollapsedWeek(
    selected: Long,
    onSelect: (Long) -> Unit,
    maxDate: Long,
    onToggleExpand: () -> Unit,
) {
    // 支持左右滑动切换周
    val totalWeeks = 53
    // Page 52 is offset 0, the current week, and page 0 is 52 weeks back.
    val pagerState = rememberPagerState(initialPage = totalWeeks - 1, pageCount = { totalWeeks })
    Row(verticalAlignment = Alignment.CenterVertically) {
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .height(54.dp),
        ) { page ->
            val offset = page - (totalWeeks - 1)
            // For example, page 50 gives offset -2, the week two weeks before the current one.
            WeekRow(weekOffset = offset, selected = selected, onSelect = onSelect, maxDate = maxDate)
        }
        ExpandButton(expanded = false, onClick = onToggleExpand)
    }
}

@Composable
private fun WeekRow(
    weekOffset: Int,
    selected: Long,
    onSelect: (Long) -> Unit,
    maxDate: Long,
) {
    // Cached per offset, so the seven Calendar computations run once per page rather than on every
    // recomposition.
    val days = remember(weekOffset) { weekDays(weekOffset) }
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // A day is disabled when its local-midnight timestamp is later than maxDate. The click
        // lambda checks day <= maxDate again, even though clickable is already off for disabled
        // days.
        days.forEach { day ->
            DayDot(
                day = day,
                isSelected = day.isSameDay(selected),
                isToday = day.isSameDay(System.currentTimeMillis()),
                isDisabled = day > maxDate,
                onClick = remember(day, maxDate, onSelect) { { if (day <= maxDate) onSelect(day) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun DayDot(
    day: Long,
    isSelected: Boolean,
    isToday: Boolean,
    isDisabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showWeekday: Boolean = true,
) {
    // Weekday and day number come from a Calendar in the default time zone and locale.
    val cal = Calendar.getInstance().apply { timeInMillis = day }
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes this Sunday-first
    // list; for example, Wednesday (4) maps to index 3, "三".
    val weekdayName = listOf("日", "一", "二", "三", "四", "五", "六")[cal.get(Calendar.DAY_OF_WEEK) - 1]
    val dayNum = cal.get(Calendar.DAY_OF_MONTH)
    // The 54dp height matches the week pager's height, and 36dp matches a month grid row.
    Column(
        modifier = modifier
            .height(if (showWeekday) 54.dp else 36.dp)
            .clickable(enabled = !isDisabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The month grid has its own weekday header and 36dp rows: its cells show the circle alone.
        if (showWeekday) {
            Text(
                weekdayName,
                color = if (isDisabled) DSColors.textDisabled else DSColors.textMuted,
                style = DSText.caption(11.sp),
            )
            Spacer(Modifier.height(4.dp))
        }
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(
                    when {
                        // Selection is tested before today, so a selected today gets the dark fill
                        // instead of the light one.
                        isSelected -> DSColors.avocado700
                        isToday -> DSColors.avocado100
                        else -> Color.Transparent
                    }
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = dayNum.toString(),
                color = when {
                    // Selection is checked before disabled, so a selected value later than maxDate
                    // still gets the selected styling.
                    isSelected -> DSColors.cardBackground
                    isDisabled -> DSColors.textDisabled
                    else -> DSColors.textPrimary
                },
                textAlign = TextAlign.Center,
                style = DSText.bodyMedium(13.sp).copy(
                    fontWeight = if (isSelected || isToday) FontWeight.SemiBold else FontWeight.Normal,
                ),
            )
        }
    }
}

@Composable
private fun ExpandedMonth(
    selected: Long,
    onSelect: (Long) -> Unit,
    maxDate: Long,
    onToggleExpand: () -> Unit,
) {
    // 支持切换月（左右），默认当月
    val totalMonths = 25
    // Page 24 is the current month and page 0 is 24 months back, the same last-page layout as the
    // week pager.
    val pagerState = rememberPagerState(initialPage = totalMonths - 1, pageCount = { totalMonths })
    val currentPage = pagerState.currentPage
    // Recomputed only when currentPage changes. For example, page 22 adds -2 months to now.
    val cal = remember(currentPage) {
        Calendar.getInstance().apply {
            add(Calendar.MONTH, currentPage - (totalMonths - 1))
        }
    }
    val title = remember(currentPage) {
        // The pattern gives the year followed by the month number without a leading zero.
        SimpleDateFormat("yyyy 年 M 月", Locale.CHINESE).format(cal.time)
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = title,
                color = DSColors.textSecondary,
                style = DSText.label(11.sp).copy(letterSpacing = 1.2.sp),
            )
            Spacer(Modifier.weight(1f))
            ExpandButton(expanded = true, onClick = onToggleExpand)
        }
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.height(280.dp),
        ) { page ->
            val offset = page - (totalMonths - 1)
            // The offset is derived exactly as in CollapsedWeek, so page 23 shows the previous
            // month.
            MonthGrid(offset, selected, onSelect, maxDate)
        }
    }
}

@Composable
private fun MonthGrid(
    monthOffset: Int,
    selected: Long,
    onSelect: (Long) -> Unit,
    maxDate: Long,
) {
    // Adding months first and then setting day 1 avoids clamping problems. For example, from the
    // 31st, adding -1 month may clamp to a shorter month's last day, but day 1 is then forced.
    // This Calendar is rebuilt on every recomposition; only cells is remembered.
    val cal = Calendar.getInstance().apply {
        add(Calendar.MONTH, monthOffset)
        set(Calendar.DAY_OF_MONTH, 1)
    }
    // For a month whose first day is a Wednesday, this gives 3 leading blanks.
    val firstDayWeek = cal.get(Calendar.DAY_OF_WEEK) - 1 // 0 = Sunday
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

    // 月初之前补空格，之后依次放入当月每天的零点时间戳
    val cells = remember(monthOffset) {
        buildList<Long?> {
            repeat(firstDayWeek) { add(null) }
            // Each day gets a fresh Calendar: the same month shift, then day d + 1 with the time
            // fields zeroed, giving that date's local midnight, the same form that weekDays
            // produces.
            repeat(daysInMonth) { d ->
                val c = Calendar.getInstance().apply {
                    add(Calendar.MONTH, monthOffset)
                    set(Calendar.DAY_OF_MONTH, d + 1)
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                add(c.timeInMillis)
            }
        }
    }

    Column {
        Row(modifier = Modifier.fillMaxWidth()) {
            listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                Text(
                    text = it,
                    modifier = Modifier.weight(1f),
                    color = DSColors.textMuted,
                    textAlign = TextAlign.Center,
                    style = DSText.caption(11.sp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // For example, 3 blanks plus 31 days make 34 cells, which chunk into 5 rows whose last row
        // has 6 cells.
        cells.chunked(7).forEach { row ->
            Row(modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)) {
                row.forEach { day ->
                    if (day == null) {
                        Spacer(Modifier.weight(1f))
                    } else {
                        DayDot(
                            day = day,
                            isSelected = day.isSameDay(selected),
                            isToday = day.isSameDay(System.currentTimeMillis()),
                            isDisabled = day > maxDate,
                            onClick = remember(day, maxDate, onSelect) { { if (day <= maxDate) onSelect(day) } },
                            modifier = Modifier.weight(1f),
                            showWeekday = false,
                        )
                    }
                }
                // Padding a short last row to 7 weighted slots keeps its cells the same width as
                // in full rows. With 6 cells, one Spacer is added.
                if (row.size < 7) repeat(7 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
private fun ExpandButton(expanded: Boolean, onClick: () -> Unit) {
    // Shared by both views; the expanded flag only changes the icon and its label, and the click
    // always calls onToggleExpand.
    Box(
        modifier = Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Expanded shows an up arrow labelled 收起 (collapse), and collapsed shows a calendar icon
        // labelled 展开 (expand).
        Icon(
            if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.CalendarMonth,
            contentDescription = if (expanded) "收起" else "展开",
            modifier = Modifier.size(16.dp),
            tint = DSColors.textMuted,
        )
    }
}

// --- util ---

private fun weekDays(weekOffset: Int): List<Long> {
    // With Sunday as the first day of the week, setting DAY_OF_WEEK to Sunday moves to the Sunday
    // that starts the current week, at midnight.
    val cal = Calendar.getInstance().apply {
        firstDayOfWeek = Calendar.SUNDAY
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        // Shifts by whole weeks and carries across year boundaries; for example, -1 gives the
        // previous week's Sunday.
        add(Calendar.WEEK_OF_YEAR, weekOffset)
    }
    // Seven consecutive days from that Sunday. Each is a fresh copy advanced with add, which keeps
    // the wall-clock time, so every entry stays at local midnight.
    return (0..6).map {
        Calendar.getInstance().apply { timeInMillis = cal.timeInMillis; add(Calendar.DAY_OF_YEAR, it) }.timeInMillis
    }
}

/**
 * Compares year and day-of-year in the default time zone and ignores time of day, so 00:00 and
 * 23:59 on the same date count as the same day.
 */
private fun Long.isSameDay(other: Long): Boolean {
    val a = Calendar.getInstance().apply { timeInMillis = this@isSameDay }
    val b = Calendar.getInstance().apply { timeInMillis = other }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
}
