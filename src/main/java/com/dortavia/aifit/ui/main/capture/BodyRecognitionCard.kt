/*
 * Renders one white card with three stacked sections for the weight being entered: a large current
 * weight with its change against yesterday, a slider for 0.1 kg fine adjustment, and a row
 * comparing seven days ago, yesterday and today. The top composable reads the weight from the
 * record, locks a slider base and derives a narrow range that it hands to the adjustment section.
 * Slider moves go back out through onRecordChange as a copied record, so every shown weight
 * changes only when the caller passes the updated record back in. Drag state is held at the top
 * and drives the value bubble above the slider. History comes from the optional lookup, called
 * with 1 and 7; without it the comparison texts are hidden and the history cells show a dash.
 */
package com.dortavia.aifit.ui.main.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.BodyReading
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * 体重录入区 — "解读"卡片。装入同一个 white 大卡，分3段：主数字 / 体重微调 / 最近走势。
 *
 * - [record] 当前正在录入的记录（读 bodyReading.weightKg 作为当前体重）
 * - [onRecordChange] 写回（更新 bodyReading.weightKg）
 * - [weightHistoryLookup] 历史体重查询 `(daysAgo: Int) -> Double?`，可选。
 */
@Composable
fun BodyRecognitionCard(
    record: Record,
    onRecordChange: (Record) -> Unit,
    weightHistoryLookup: ((Int) -> Double?)? = null
) {
    // A missing reading and a reading without a weight both end up as 0.0, which the main number
    // shows as "0.0".
    val weight = record.bodyReading?.weightKg ?: 0.0

    // 进入组合时锁定滑块基准（取当时的体重；仍为 0 时再取一次）
    val baseRef = remember { mutableStateOf(weight) }
    // The base is set from the first frame on; keyed on the weight, the effect also takes a weight
    // that arrives after a record that had none.
    LaunchedEffect(weight) {
        if (baseRef.value == 0.0) baseRef.value = weight
    }
    // Because the effect only replaces a base that is still 0.0, weights written back by the
    // slider never move the base, so the range stays fixed while the user slides.
    val base = baseRef.value

    // 拖动状态控制气泡显隐
    val isDragging = remember { mutableStateOf(false) }

    // The range is at most 0.5 kg either side of the locked base and clamped to 20–250 kg, e.g.
    // base 70.0 gives 69.5..70.5 and base 20.2 gives 20.0..20.7; a record with no weight (base 0)
    // gets the empty 20.0..20.0.
    val sliderMin = max(20.0, base - 0.5)
    // The inner max keeps the upper end at 20 or more, so a zero base yields the single point
    // 20.0..20.0 and not 20.0..0.5.
    val sliderMax = min(250.0, max(20.0, base + 0.5))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xl)
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(Color.White)
            .padding(DSSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md),
        horizontalAlignment = Alignment.Start
    ) {
        MainNumberCard(record = record, weightHistoryLookup = weightHistoryLookup)

        // The slider works from the live weight, while its range comes from the locked base
        // computed above.
        AdjustCard(
            currentWeight = weight,
            sliderRange = sliderMin..sliderMax,
            isDragging = isDragging.value,
            onDraggingChange = { isDragging.value = it },
            onWeightChange = { newW ->
                onRecordChange(
                    record.copy(
                        bodyReading = BodyReading(
                            weightKg = newW,
                            bodyFatPct = record.bodyReading?.bodyFatPct
                        )
                    )
                )
            }
        )

        // Today's cell gets the live weight, so it follows the slider during a drag.
        TrendCard(
            currentWeight = weight,
            weightHistoryLookup = weightHistoryLookup
        )
    }
}

// ───────────────────── 主数字卡 ─────────────────────

@Composable
private fun MainNumberCard(
    record: Record,
    weightHistoryLookup: ((Int) -> Double?)?
) {
    // The weight is read again here in the same way as above, with 0.0 when absent.
    val weight = record.bodyReading?.weightKg ?: 0.0
    val yesterday = weightHistoryLookup?.invoke(1)
    // A positive delta means heavier than yesterday: today 70.3 and yesterday 70.5 give -0.2, so a
    // down arrow in avocado700 and "比昨天 0.2kg".
    val delta = if (yesterday != null) weight - yesterday else null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DSColors.cardSubtle)
            .padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // String.format uses the default locale, so the decimal separator can be a comma on
            // some devices.
            Text(
                String.format("%.1f", weight),
                style = DSText.heading(52.sp).copy(fontWeight = FontWeight.Medium),
                color = DSColors.textPrimary
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "kg",
                style = DSText.body(18.sp),
                color = DSColors.textMuted,
                modifier = Modifier.padding(bottom = 8.dp)
            )
        }
        // A difference under 0.05 counts as no change, e.g. 70.03 against 70.00 falls through to
        // "和昨天一样"; with no yesterday value neither line is shown.
        if (delta != null && abs(delta) >= 0.05) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Icon(
                    imageVector = if (delta < 0) Icons.Filled.ArrowDownward else Icons.Filled.ArrowUpward,
                    contentDescription = null,
                    modifier = Modifier.size(11.dp),
                    tint = if (delta < 0) DSColors.avocado700 else DSColors.tomato
                )
                Text(
                    String.format("比昨天 %.1fkg", abs(delta)),
                    style = DSText.caption(12.sp),
                    color = if (delta < 0) DSColors.avocado700 else DSColors.tomato
                )
            }
        } else if (yesterday != null) {
            Text(
                "和昨天一样",
                style = DSText.caption(12.sp),
                color = DSColors.textMuted
            )
        }

        // The body fat line appears only when the reading has a percentage; "%%" prints a literal
        // percent sign.
        record.bodyReading?.bodyFatPct?.let { bf ->
            Text(
                String.format("体脂 %.1f%%", bf),
                style = DSText.caption(11.sp),
                color = DSColors.textSecondary
            )
        }
    }
}

// ───────────────────── 微调卡 ─────────────────────

@Composable
private fun AdjustCard(
    currentWeight: Double,
    sliderRange: ClosedRange<Double>,
    isDragging: Boolean,
    onDraggingChange: (Boolean) -> Unit,
    onWeightChange: (Double) -> Unit
) {
    // Width of the slider box in pixels, set by onGloballyPositioned; it stays 0 until the first
    // layout, so no bubble is drawn before then.
    var sliderWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DSColors.cardSubtle)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "微调体重",
            style = DSText.caption(12.sp),
            color = DSColors.textMuted
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { sliderWidthPx = it.size.width },
            contentAlignment = Alignment.TopStart
        ) {
            // The bubble is drawn only during a drag and only after the width is known,
            // overlapping the slider because both sit at TopStart in the same Box.
            if (isDragging && sliderWidthPx > 0) {
                val total = sliderRange.endInclusive - sliderRange.start
                // 当前体重在滑块范围内的位置，范围为空时居中
                val fraction =
                    if (total > 0.0) ((currentWeight - sliderRange.start) / total).toFloat() else 0.5f
                // A 16 dp inset is taken off each end before the thumb position is computed. For
                // example, width 300 px at density 2 gives a 32 px inset, a 236 px track, and at
                // fraction 0.5 an x of 150 px.
                val thumbPaddingPx = with(density) { 16.dp.toPx() }
                val track = sliderWidthPx - thumbPaddingPx * 2
                val xPx = track * fraction + thumbPaddingPx
                val bubbleOffsetYPx = with(density) { (-28).dp.roundToPx() }
                Box(
                    modifier = Modifier
                        .offset {
                            // The x is moved 20 px left of the computed thumb position, and y is
                            // -28 dp, which lifts the bubble above the slider row.
                            IntOffset(
                                x = xPx.toInt() - 20,
                                y = bubbleOffsetYPx
                            )
                        }
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(DSColors.textPrimary)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        String.format("%.1fkg", currentWeight),
                        style = DSText.numeric(11.sp, FontWeight.Medium),
                        color = Color.White
                    )
                }
            }

            // The first value change of a drag raises the dragging flag. Each value is rounded to
            // one decimal, e.g. 70.26 → 702.6 → 703 → 70.3, then clamped into the range before it
            // is written back.
            Slider(
                value = currentWeight.toFloat(),
                onValueChange = { v ->
                    if (!isDragging) onDraggingChange(true)
                    val stepped = (round(v * 10f) / 10f).toDouble()
                    onWeightChange(stepped.coerceIn(sliderRange.start, sliderRange.endInclusive))
                },
                valueRange = sliderRange.start.toFloat()..sliderRange.endInclusive.toFloat(),
                steps = max(
                    ((sliderRange.endInclusive - sliderRange.start) * 10).toInt() - 1,
                    0
                ),
                onValueChangeFinished = { onDraggingChange(false) },
                colors = SliderDefaults.colors(
                    thumbColor = DSColors.sage,
                    activeTrackColor = DSColors.sage,
                    inactiveTrackColor = DSColors.divider
                )
            )
        }

        Text(
            "精度 0.1kg · 如果秤上有体脂数据也发给AI",
            style = DSText.caption(11.sp),
            color = DSColors.textMuted
        )
    }
}

// ───────────────────── 走势卡 ─────────────────────

@Composable
private fun TrendCard(
    currentWeight: Double,
    weightHistoryLookup: ((Int) -> Double?)?
) {
    // Each lookup runs on every recomposition of this card, and yesterday's value is fetched again
    // here as well as in the main number card.
    val sevenDaysAgo = weightHistoryLookup?.invoke(7)
    val yesterday = weightHistoryLookup?.invoke(1)
    val today = currentWeight

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DSColors.cardSubtle)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "最近走势",
            style = DSText.caption(12.sp),
            color = DSColors.textMuted
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each cell gets weight(1f), so the three cells split the row equally.
            TrendCell("7 天前", sevenDaysAgo, Modifier.weight(1f))
            TrendCell("昨天", yesterday, Modifier.weight(1f))
            TrendCell("今天", today, Modifier.weight(1f), highlight = true)
        }

        if (sevenDaysAgo != null) {
            // The sign of the delta comes through %.1f, so 68.8 against 70.0 prints "7 天内 -1.2kg",
            // while a gain prints without a plus sign.
            val delta = today - sevenDaysAgo
            val msg = if (abs(delta) < 0.05) {
                "7 天内体重没变"
            } else {
                String.format("7 天内 %.1fkg · 按现在的节奏继续就好", delta)
            }
            // Only a negative delta is shown in sage, including a tiny drop such as -0.03 that is
            // reported as "没变"; gains and zero stay muted.
            val color = if (delta < 0) DSColors.sage else DSColors.textMuted
            Text(msg, style = DSText.caption(11.sp), color = color)
        }
    }
}

/**
 * Shows a muted label above a one-decimal value in kg, or a dash for null; highlight makes the
 * value larger (15 sp instead of 13 sp) and colours it sage.
 */
@Composable
private fun TrendCell(
    label: String,
    value: Double?,
    modifier: Modifier = Modifier,
    highlight: Boolean = false
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            label,
            style = DSText.caption(11.sp),
            color = DSColors.textMuted
        )
        val text = if (value != null) String.format("%.1f kg", value) else "—"
        Text(
            text,
            style = DSText.numeric(
                if (highlight) 15.sp else 13.sp,
                FontWeight.Medium
            ),
            color = if (highlight) DSColors.sage else DSColors.textPrimary
        )
    }
}
