/*
 * Renders an editable card for one recognized meal record, with a header for meal type and time, a
 * labelled row per food item, an add-item button and a totals summary. The card holds no state of
 * its own. Every edit builds a new Record with copy() and passes it to onRecordChange, so a change
 * shows only after the caller supplies the new record again. Totals and the daily-target
 * percentage are recomputed from record.foodItems on every composition. The time label comes from
 * formatOccurredAt, which compares the record time with the current clock.
 */
package com.dortavia.aifit.ui.main.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.FoodItem
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 食物识别反馈卡：white card with per-item FoodItemRow + add-item
 * button + total summary.
 *
 * Mutation path: each item callback rebuilds [Record.foodItems] and emits a
 * single [onRecordChange] with the new record.
 *
 * @param record           current record snapshot (read for items + meal info)
 * @param onRecordChange   write-back hook (item edits, add/remove, meal cycle)
 * @param dailyCalorieTarget for the "占今日目标 X%" hint; pass null to hide
 * @param onOpenTimeEditor user tapped the time pill
 */
@Composable
fun FoodRecognitionCard(
    record: Record,
    onRecordChange: (Record) -> Unit,
    dailyCalorieTarget: Int?,
    onOpenTimeEditor: () -> Unit,
) {
    // A null foodItems list is treated as empty, so all totals become 0 and the daily-target hint
    // is hidden.
    val items = record.foodItems.orEmpty()
    val totalKcal = items.sumOf { it.kcal }
    // Macros are summed as doubles and then truncated, not rounded: items with 5.6 g and 5.6 g
    // protein give 11.2, which shows as 11. Kcal is summed as Int and needs no conversion.
    val totalProtein = items.sumOf { it.proteinG }.toInt()
    val totalCarb = items.sumOf { it.carbG }.toInt()
    val totalFat = items.sumOf { it.fatG }.toInt()
    // The hint appears only when the target is positive and the meal has calories, so a zero
    // target never divides by zero. The value is truncated: 650 kcal against a 2000 target gives
    // 32.5, shown as 32.
    val targetPercent = dailyCalorieTarget?.takeIf { it > 0 && totalKcal > 0 }?.let {
        (totalKcal.toDouble() / it * 100).toInt()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xl)
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(Color.White),
    ) {
        // The cycle order is breakfast, lunch, dinner, snack, then back to breakfast. A null meal
        // type counts as LUNCH, so the first tap sets DINNER. A type outside this list gives
        // indexOf −1, so (−1 + 1) % 4 = 0 and the tap selects BREAKFAST.
        MealTypeHeader(
            record = record,
            onCycleMealType = {
                val types = listOf(MealType.BREAKFAST, MealType.LUNCH, MealType.DINNER, MealType.SNACK)
                val cur = record.mealType ?: MealType.LUNCH
                val idx = types.indexOf(cur)
                val next = types[(idx + 1) % types.size]
                onRecordChange(record.copy(mealType = next))
            },
            onOpenTimeEditor = onOpenTimeEditor,
            modifier = Modifier
                .padding(horizontal = DSSpacing.lg)
                .padding(vertical = DSSpacing.md),
        )
        HorizontalDivider(
            color = DSColors.divider.copy(alpha = 0.3f),
        )

        Column(verticalArrangement = Arrangement.spacedBy(DSSpacing.sm)) {
            // idx is captured per row, and each row's callbacks edit the list at that position.
            items.forEachIndexed { idx, item ->
                CourseLabel(
                    index = idx,
                    modifier = Modifier
                        .padding(horizontal = DSSpacing.lg)
                        .padding(top = if (idx == 0) DSSpacing.md else 6.dp),
                )
                // Each callback copies the captured items list, so the record's own list is never
                // changed in place. The callback then emits exactly one updated record.
                FoodItemRow(
                    item = item,
                    onChange = { newItem ->
                        val next = items.toMutableList()
                        if (idx < next.size) {
                            next[idx] = newItem
                            onRecordChange(record.copy(foodItems = next))
                        }
                    },
                    onDelete = {
                        val next = items.toMutableList()
                        if (idx < next.size) {
                            // Removing an item shifts the later items down by one. On the next
                            // composition they are renumbered, so the old third dish becomes 第 2
                            // 道.
                            next.removeAt(idx)
                            onRecordChange(record.copy(foodItems = next))
                        }
                    },
                    modifier = Modifier.padding(horizontal = DSSpacing.lg),
                )
            }

            // Add-item button — sage bordered pill
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpacing.lg)
                    .padding(top = 6.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .border(
                        width = 1.2.dp,
                        brush = SolidColor(DSColors.sage.copy(alpha = 0.4f)),
                        shape = RoundedCornerShape(14.dp),
                    )
                    .clickable {
                        // The button always appends the same placeholder item at the end of the
                        // list. Its fixed values (100 kcal, 5/15/3 g) are counted in the totals at
                        // once, until the user edits them in its row.
                        val newItem = FoodItem(
                            name = "新食物",
                            amountDisplay = "约100g",
                            amountG = 100.0,
                            kcal = 100,
                            proteinG = 5.0,
                            carbG = 15.0,
                            fatG = 3.0,
                        )
                        // The list is copied before the add, so the current record's list is never
                        // mutated.
                        val next = items.toMutableList().apply { add(newItem) }
                        onRecordChange(record.copy(foodItems = next))
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("+", style = DSText.bodyMedium(18.sp), color = DSColors.sage)
                    Text("还有没识别到的？加一道", style = DSText.caption(13.sp), color = DSColors.sage)
                }
            }
        }

        // The summary receives only the values derived above, so it always matches the items
        // currently shown.
        TotalSummary(
            totalKcal = totalKcal,
            totalProtein = totalProtein,
            totalCarb = totalCarb,
            totalFat = totalFat,
            percentOfDaily = targetPercent,
            modifier = Modifier
                .padding(horizontal = DSSpacing.lg)
                .padding(top = DSSpacing.md, bottom = DSSpacing.lg),
        )
    }
}

/**
 * The meal-type name and the time pill are separate click targets. The name cycles the meal type,
 * and the pill asks the caller to open its time editor. A record with no meal type shows the
 * generic label 饮食. The trailing 改 text has no click handler of its own.
 */
@Composable
private fun MealTypeHeader(
    record: Record,
    onCycleMealType: () -> Unit,
    onOpenTimeEditor: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier,
    ) {
        Box(
            modifier = Modifier.clickable { onCycleMealType() },
        ) {
            Text(
                text = record.mealType?.displayName ?: "饮食",
                style = DSText.bodyMedium(15.sp).copy(fontWeight = FontWeight.SemiBold),
                color = DSColors.textPrimary,
            )
        }
        Text("·", color = DSColors.textMuted)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            modifier = Modifier.clickable { onOpenTimeEditor() },
        ) {
            Text(
                formatOccurredAt(record.occurredAt),
                style = DSText.caption(12.sp),
                color = DSColors.textMuted,
            )
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = DSColors.textMuted,
                modifier = Modifier.size(10.dp),
            )
        }
        Text("改", style = DSText.caption(11.sp), color = DSColors.sage)
    }
}

/**
 * Shows a 1-based dish number, so index 0 appears as 第 1 道. The hint about switching candidates is
 * shown only on the first dish.
 */
@Composable
private fun CourseLabel(
    index: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = modifier,
    ) {
        Box(
            modifier = Modifier
                .size(width = 3.dp, height = 13.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .background(DSColors.sage),
        )
        Text(
            text = "第 ${index + 1} 道",
            style = DSText.bodyMedium(13.sp),
            color = DSColors.textPrimary,
        )
        if (index == 0) {
            Text(
                text = "不是这个？点候选切换",
                style = DSText.caption(11.sp),
                color = DSColors.textMuted,
            )
        }
    }
}

/**
 * Shows the meal total in kcal, three equal-width macro cells and, if given, the share of the
 * daily target. All numbers arrive already computed and truncated.
 */
@Composable
private fun TotalSummary(
    totalKcal: Int,
    totalProtein: Int,
    totalCarb: Int,
    totalFat: Int,
    percentOfDaily: Int?,
    modifier: Modifier = Modifier,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DSColors.sage.copy(alpha = 0.08f))
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text("这顿合计", style = DSText.body(13.sp), color = DSColors.sage)
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "约 $totalKcal",
                style = DSText.numeric(22.sp, FontWeight.SemiBold),
                color = DSColors.textPrimary,
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                "kcal",
                style = DSText.body(12.sp),
                color = DSColors.textMuted,
                modifier = Modifier.padding(bottom = 2.dp),
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MacroCell("蛋白质", "$totalProtein g", modifier = Modifier.weight(1f))
            MacroCell("碳水", "$totalCarb g", modifier = Modifier.weight(1f))
            MacroCell("脂肪", "$totalFat g", modifier = Modifier.weight(1f))
        }
        // A null percentage hides this row entirely.
        if (percentOfDaily != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Percentages above 50 use the warning color, so 51% turns warning while exactly
                // 50% stays sage.
                Text(
                    text = "占今日目标 $percentOfDaily%",
                    style = DSText.caption(11.sp),
                    color = if (percentOfDaily > 50) DSColors.warning else DSColors.sage,
                )
            }
        }
    }
}

/**
 * Stacks a small muted label above a numeric value. The caller's modifier comes first, so a weight
 * set by the parent controls the cell width.
 */
@Composable
private fun MacroCell(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.6f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(label, style = DSText.caption(10.sp), color = DSColors.textMuted)
        Text(value, style = DSText.numeric(13.sp, FontWeight.Medium), color = DSColors.textPrimary)
    }
}

/**
 * Returns only the time for today, "昨天 HH:mm" for yesterday, and "M/d HH:mm" otherwise. The
 * Calendar and both formatters use the default time zone.
 */
private fun formatOccurredAt(epochMs: Long): String {
    // The same Calendar is read for today's day-of-year before its time is overwritten with
    // epochMs. After that, cal describes the record time, not now.
    val cal = Calendar.getInstance()
    val today = cal.get(Calendar.DAY_OF_YEAR)
    cal.timeInMillis = epochMs
    val sameDay = cal.get(Calendar.DAY_OF_YEAR) == today
    // A fresh Calendar gives the current year, because cal already holds the record time.
    val sameYear = Calendar.getInstance().get(Calendar.YEAR) == cal.get(Calendar.YEAR)
    // Yesterday is detected only by day-of-year minus one, within the same year.
    val yesterday = cal.get(Calendar.DAY_OF_YEAR) == today - 1
    val timeFormat = SimpleDateFormat("HH:mm", Locale.CHINA)
    val time = timeFormat.format(Date(epochMs))
    // The year check runs first, so a record from another year always shows its date, even when
    // the day-of-year matches today. For example, at 14:05 a record from yesterday at 09:30 gives
    // "昨天 09:30", and one from the same day last year gives "3/7 09:30" rather than just the time.
    return when {
        !sameYear -> SimpleDateFormat("M/d HH:mm", Locale.CHINA)
            .format(Date(epochMs))
        sameDay -> time
        yesterday -> "昨天 $time"
        else -> SimpleDateFormat("M/d HH:mm", Locale.CHINA)
            .format(Date(epochMs))
    }
}
