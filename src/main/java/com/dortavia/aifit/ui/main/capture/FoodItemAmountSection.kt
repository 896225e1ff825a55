/*
 * Provides the amount editor for one food card: a remembered baseline snapshot, a rescaling
 * function, a slider section, a fixed per-100 g card and a live summary card. The caller takes a
 * baseline from rememberFoodBaseline and passes it to FoodAmountSection. It receives each snapped
 * slider value through onAmountChange and can turn it into a new item with applyAmount. Because
 * every rescale starts from the baseline, the per-100 g card stays fixed while FoodAmountSection
 * and FoodCurrentSummary show the rescaled item. The isDragging flag is owned by the caller and
 * only reported back here; it switches the highlight colours, the number size and the floating
 * bubble.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.dortavia.aifit.data.models.FoodItem
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSText
import kotlin.math.max
import kotlin.math.round

/**
 * 单 FoodItem 卡片的"份量调整" UI：滑块 / 每 100g 营养卡 / 当前数值摘要。
 */

/** 每条 FoodItem 都有一层独立快照；用 id 和菜名做 key。 */
@Composable
fun rememberFoodBaseline(item: FoodItem): FoodBaseline {
    // Keyed by item.id and name, the baseline is captured once per food and survives amount edits;
    // a rename or re-query (which keeps the id) takes the new food's values. Every rescale
    // therefore starts from the food's values instead of compounding earlier truncation.
    // A zero or negative amount is raised to 1 g so later divisions never hit zero.
    return remember(item.id, item.name) {
        FoodBaseline(
            baseAmount = max(1.0, item.amountG),   // 防 0 防除零
            baseKcal = item.kcal,
            baseProtein = item.proteinG,
            baseCarb = item.carbG,
            baseFat = item.fatG,
        )
    }
}

/** 调整后的 FoodItem 重算：写回 amountG/amountDisplay + 营养按比例线性缩放。 */
fun FoodBaseline.applyAmount(item: FoodItem, newG: Double): FoodItem {
    // When the baseline has no positive amount, the item is returned unchanged, so the division
    // below never uses zero or a negative base.
    if (baseAmount <= 0) return item
    // Example: with a baseline of 200 g and 301 kcal, newG = 150 gives ratio 0.75, so kcal =
    // 225.75 truncated to 225, and the macros are scaled by the same 0.75 without rounding.
    val ratio = newG / baseAmount
    // The display text is rebuilt from the truncated grams, so 152.9 g becomes "约152g"; all other
    // FoodItem fields are kept by copy.
    return item.copy(
        amountG = newG,
        amountDisplay = "约${newG.toInt()}g",
        kcal = (baseKcal * ratio).toInt(),
        proteinG = baseProtein * ratio,
        carbG = baseCarb * ratio,
        fatG = baseFat * ratio,
    )
}

// ---- UI --------------------------------------------------------------------

@Composable
fun FoodAmountSection(
    item: FoodItem,
    baseline: FoodBaseline,
    isDragging: Boolean,
    onDraggingChange: (Boolean) -> Unit,
    onAmountChange: (Double) -> Unit,
) {
    // This one range drives the bubble position, the slider's valueRange and step count, the snap
    // clamp and the end tick labels. The slider snaps each value to a multiple of 5 and then
    // clamps it, so 123 becomes 125, and a snap outside a range whose ends are not multiples of 5
    // is pulled back to the nearest end. With steps = span/5 − 1, a 50..400 range gives 69 steps,
    // which is 71 stops 5 g apart; a span under 10 g gives 0 steps.
    val range = baseline.amountRange
    // The middle tick shows the baseline amount truncated to whole grams, so it stays put while
    // the slider moves.
    val midLabel = baseline.baseAmount.toInt()

    // 拖动数字浮窗的位置需要滑块容器的宽度才能算
    // ——用 [onGloballyPositioned] 收集滑块所在容器的宽度，再反推浮窗 X。
    var rowWidthPx by remember { mutableStateOf(0) }
    // Used to convert the thumb padding and the bubble's vertical offset from dp to pixels for the
    // current screen.
    val density = LocalDensity.current

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // 顶端：份量标签 + 数字 / 约 N g
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "份量",
                color = DSColors.textMuted,
                style = DSText.caption(12.sp),
            )
            // The weighted spacer pushes the number and unit to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            // Gram value truncated to an integer; it turns sage and grows from 16 to 18 sp while a
            // drag is in progress.
            Text(
                text = item.amountG.toInt().toString(),
                color = if (isDragging) DSColors.sage else DSColors.textPrimary,
                style = DSText.numeric(if (isDragging) 18.sp else 16.sp, FontWeight.Medium),
            )
            // amountDisplay already carries its own "约Ng" text after applyAmount, so the row
            // reads, for example, "150" followed by "g · 约150g".
            Text(
                text = "g · ${item.amountDisplay}",
                color = DSColors.textMuted,
                style = DSText.caption(11.sp),
            )
        }

        // 滑块 + 拖动浮窗
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coords -> rowWidthPx = coords.size.width },
        ) {
            // 拖动浮窗：跟随滑块 thumb 在上方浮起
            if (isDragging && rowWidthPx > 0) {
                // The bubble is only composed once the box has reported a non-zero width, because
                // its position is a fraction of that width.
                val totalRange = range.endInclusive - range.start
                // A zero-width range would divide by zero, so the bubble falls back to the middle
                // (0.5).
                val fraction = if (totalRange > 0)
                    ((item.amountG - range.start) / totalRange).toFloat()
                else 0.5f
                val thumbPaddingPx = with(density) { 16.dp.toPx() }
                // Example: with a 300 px row, density 2 (32 px of padding) and a fraction of 0.5,
                // thumbX = (300 − 64) × 0.5 + 32 = 150 px.
                val thumbX = (rowWidthPx - 2 * thumbPaddingPx) * fraction + thumbPaddingPx
                // A negative offset lifts the bubble 28 dp above the top of the slider box.
                val yPx = with(density) { (-28).dp.roundToPx() }
                Box(
                    modifier = Modifier
                        .offset {
                            // The x position is shifted 20 px left of the computed thumb point;
                            // the offset lambda reads thumbX and yPx as they were computed in this
                            // composition.
                            IntOffset(
                                x = thumbX.toInt() - 20,
                                y = yPx,
                            )
                        }
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(DSColors.textPrimary)
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    // The bubble repeats the truncated gram value, in white on the dark pill.
                    Text(
                        text = "${item.amountG.toInt()}g",
                        color = Color.White,
                        style = DSText.numeric(11.sp, FontWeight.Medium),
                    )
                }
            }

            // Slider + 5 g 吸附处理
            Slider(
                value = item.amountG.toFloat(),
                onValueChange = { newVal ->
                    if (!isDragging) onDraggingChange(true)
                    // 吸附到 5 g 的整数倍，并限制在 [range] 范围内
                    val snapped = (round(newVal / 5.0f) * 5.0f).toDouble()
                    val clamped = snapped.coerceIn(range.start, range.endInclusive)
                    onAmountChange(clamped)
                },
                valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
                steps = (((range.endInclusive - range.start) / 5).toInt() - 1)
                    .coerceAtLeast(0),
                onValueChangeFinished = { onDraggingChange(false) },
                colors = SliderDefaults.colors(
                    thumbColor = DSColors.sage,
                    activeTrackColor = DSColors.sage,
                    inactiveTrackColor = DSColors.divider,
                ),
            )
        }

        // 三点刻度：下限 / 基线 / 上限
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The end labels truncate the range bounds, so a fractional bound such as 12.5 shows
            // as "12g".
            Text(
                text = "${range.start.toInt()}g",
                color = DSColors.textMuted,
                style = DSText.body(9.sp),
            )
            // Two equal-weight spacers keep the baseline label in the middle of the row, whatever
            // the widths of the end labels.
            Spacer(Modifier.weight(1f))
            Text(
                text = "${midLabel}g",
                color = DSColors.sage,
                style = DSText.body(9.sp),
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "${range.endInclusive.toInt()}g",
                color = DSColors.textMuted,
                style = DSText.body(9.sp),
            )
        }
    }
}

/** "每 100g" 卡片。基线级数据，不随滑块变化。 */
@Composable
fun FoodPer100gCard(baseline: FoodBaseline) {
    // Reads only the baseline, so these figures stay the same while the slider changes the item.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White.copy(alpha = 0.6f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "每 100g",
            color = DSColors.textMuted,
            style = DSText.caption(10.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Calories come from baseline.per100gKcal as is; the three macro cells format
            // baseline.per100g results to one decimal place with the device's default locale, so
            // 12.345 shows as "12.3".
            Per100gCell(label = "卡路里", value = "${baseline.per100gKcal} kcal", color = DSColors.sage, modifier = Modifier.weight(1f))
            Per100gCell(label = "蛋白质", value = String.format("%.1f g", baseline.per100g(baseline.baseProtein)), color = DSColors.textPrimary, modifier = Modifier.weight(1f))
            Per100gCell(label = "碳水", value = String.format("%.1f g", baseline.per100g(baseline.baseCarb)), color = DSColors.textPrimary, modifier = Modifier.weight(1f))
            Per100gCell(label = "脂肪", value = String.format("%.1f g", baseline.per100g(baseline.baseFat)), color = DSColors.textPrimary, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Each cell gets weight(1f) from its caller, so the four cells split the row width equally.
 */
@Composable
private fun Per100gCell(label: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
        Text(text = label, color = DSColors.textMuted, style = DSText.body(9.sp))
        Text(text = value, color = color, style = DSText.numeric(12.sp, FontWeight.Medium))
    }
}

/** "这一道当前"摘要卡片，数值跟随当前 [item]。 */
@Composable
fun FoodCurrentSummary(item: FoodItem, isDragging: Boolean) {
    // Background alpha doubles from 0.05 to 0.1 while dragging, so the card looks highlighted
    // while the values change.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DSColors.sage.copy(alpha = if (isDragging) 0.1f else 0.05f))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "这一道当前",
            color = DSColors.textMuted,
            style = DSText.caption(10.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // kcal is an Int, already truncated by applyAmount, while the macros below are Doubles
            // shown to one decimal place.
            Text(
                text = "${item.kcal} kcal",
                color = DSColors.sage,
                style = DSText.numeric(13.sp, FontWeight.Medium),
            )
            Text(
                text = String.format("蛋 %.1fg", item.proteinG),
                color = DSColors.textSecondary,
                style = DSText.caption(12.sp),
            )
            Text(
                text = String.format("碳 %.1fg", item.carbG),
                color = DSColors.textSecondary,
                style = DSText.caption(12.sp),
            )
            Text(
                text = String.format("脂 %.1fg", item.fatG),
                color = DSColors.textSecondary,
                style = DSText.caption(12.sp),
            )
        }
    }
}
