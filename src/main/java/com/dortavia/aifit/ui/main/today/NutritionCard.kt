/*
 * Draws the day's nutrition card: a calorie ring, three macro bars, a line for burned calories and
 * a section that can be expanded. NutritionCard subtracts burned from eaten calories and compares
 * the result with the profile's daily target. That one comparison sets the header text, the ring
 * colour and the ring sweep. Each HeroMacroRow works out and animates its own bar from consumed
 * and target grams, apart from the calories. The card keeps no expand state of its own, so the
 * caller must flip expanded inside onToggleExpand or the toggle and the hidden section never
 * change.
 */
package com.dortavia.aifit.ui.main.today

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.ui.components.Avocado
import com.dortavia.aifit.ui.components.FMIcon
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSText

@Composable
fun NutritionCard(
    profile: LocalProfile,
    consumedCal: Int,
    burnedCal: Int,
    consumedProtein: Double,
    consumedCarb: Double,
    consumedFat: Double,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
) {
    // 今日进度（吃-烧）
    val netCal = consumedCal - burnedCal
    // This is true only when net is strictly above the target. Landing exactly on target still
    // counts as not over, so the header reads "还剩 0 大卡".
    val isOver = netCal > profile.dailyCalorieTarget
    // When more is burned than eaten, netCal is negative and the remainder exceeds the target. For
    // example, target 2000, eaten 300 and burned 500 give net -200 and a remainder of 2200. When
    // isOver is true this value is 0 and is not shown.
    val remainingCal = (profile.dailyCalorieTarget - netCal).coerceAtLeast(0)
    // A zero target would divide by zero and give an Infinity or NaN sweep, so it yields 0. The
    // bounds 0..1 keep the ring from running backwards when more is burned than eaten and from
    // passing a full circle. Example: net 1500 of 2000 gives 0.75, a 270° arc.
    val calProgress = if (profile.dailyCalorieTarget > 0)
        (netCal.toFloat() / profile.dailyCalorieTarget.toFloat()).coerceIn(0f, 1f) else 0f

    // On recomposition the ring springs from its previous sweep to the new calProgress instead of
    // jumping. The label only names the animation for tooling.
    val animProgress by animateFloatAsState(
        targetValue = calProgress,
        animationSpec = spring(),
        label = "calProg",
    )

    // Children of this Box stack in order, so the Column below draws over the avocado wherever the
    // two overlap.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(
                Brush.linearGradient(
                    listOf(DSColors.avocado700, DSColors.avocado900)
                )
            )
    ) {
        // avocado at bottom-right
        Box(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 10.dp, bottom = 8.dp)) {
            Avocado(size = 56.dp)
        }

        Column(modifier = Modifier.fillMaxWidth().padding(22.dp)) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "今日进度",
                    color = DSColors.avocado300,
                    style = DSText.label(11.sp).copy(
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp,
                    ),
                )
                Spacer(modifier = Modifier.weight(1f))
                if (!isOver) {
                    Text("还剩 ${remainingCal} 大卡 ↓", color = DSColors.avocado300, style = DSText.hand(18.sp))
                } else {
                    // The over-by amount is always positive here, because isOver guarantees netCal
                    // > target. For example, net 2300 against 2000 shows "已超 300 大卡".
                    Text("已超 ${netCal - profile.dailyCalorieTarget} 大卡", color = DSColors.tomato, style = DSText.hand(18.sp))
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Ring + macros
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Ring
                Box(
                    modifier = Modifier.size(128.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Both arcs are inset by half the stroke on every side, because a stroke is
                    // centred on its path and would otherwise be cut off at the 128dp edge. The
                    // track is a full faint circle, and the progress arc is drawn after it so it
                    // sits on top. The arc starts at -90°, which is 12 o'clock, and runs
                    // clockwise.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // The thickness is converted from dp to pixels here, so the ring keeps the
                        // same visual weight on every screen density.
                        val strokeWidth = 10.dp.toPx()
                        // Track
                        drawArc(
                            color = Color.White.copy(alpha = 0.12f),
                            startAngle = 0f,
                            sweepAngle = 360f,
                            useCenter = false,
                            topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                            size = Size(size.width - strokeWidth, size.height - strokeWidth),
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                        )
                        // Progress
                        drawArc(
                            color = if (isOver) DSColors.tomato else DSColors.avocado300,
                            startAngle = -90f,
                            sweepAngle = animProgress * 360f,
                            useCenter = false,
                            topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                            size = Size(size.width - strokeWidth, size.height - strokeWidth),
                            style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                        )
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The centre shows netCal unclamped, so it can be negative or above the
                        // target while the ring stays between empty and full.
                        Text(
                            text = netCal.toString(),
                            color = Color(0xFFFFFCF3),
                            style = DSText.numeric(34.sp, FontWeight.Bold).copy(
                                fontFamily = FontFamily.Default,
                            ),
                        )
                        Text("/ ${profile.dailyCalorieTarget} kcal", color = DSColors.avocado300, style = DSText.body(11.sp))
                    }
                }
                Spacer(modifier = Modifier.width(18.dp))

                // Macros bars
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The gram amounts are truncated by toInt before display and before the bar
                    // ratio is taken. For example, 45.9g of protein shows and fills as 45.
                    HeroMacroRow("蛋白质", consumedProtein.toInt(), profile.dailyProteinG, DSColors.butter)
                    HeroMacroRow("碳水", consumedCarb.toInt(), profile.dailyCarbG, DSColors.avocado300)
                    HeroMacroRow("脂肪", consumedFat.toInt(), profile.dailyFatG, DSColors.carrot)
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Burned divider
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.14f)))
            Spacer(modifier = Modifier.height(14.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                FMIcon.flame(size = 14.dp, tint = DSColors.carrot)
                Spacer(modifier = Modifier.width(6.dp))
                Text("运动消耗", color = DSColors.avocado300, style = DSText.body(12.sp))
                Spacer(modifier = Modifier.width(6.dp))
                Text(burnedCal.toString(), color = Color(0xFFFFFCF3), style = DSText.numeric(13.sp, FontWeight.Bold).copy(fontFamily = FontFamily.Default))
                Spacer(modifier = Modifier.width(2.dp))
                Text("kcal", color = DSColors.avocado300, style = DSText.body(12.sp))
                Spacer(modifier = Modifier.weight(1f))
                // Only this inner Row is clickable, so the tap area is just the label and arrow,
                // not the whole card. A tap only calls onToggleExpand.
                Row(modifier = Modifier.clickable(onClick = onToggleExpand), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = if (expanded) "收起" else "展开",
                        color = DSColors.avocado300,
                        style = DSText.bodyMedium(12.sp),
                    )
                    // The arrow has no content description; the text beside it carries the expand
                    // or collapse wording.
                    Icon(
                        imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = DSColors.avocado300,
                    )
                }
            }

            // 展开后的扩展营养信息
            AnimatedVisibility(visible = expanded) {
                // The divider and its spacing sit inside AnimatedVisibility. They appear and
                // vanish together with the grid, so no stray line is left when the card is
                // collapsed.
                Column {
                    Spacer(modifier = Modifier.height(14.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.14f)))
                    Spacer(modifier = Modifier.height(10.dp))
                    ExtendedNutrientGrid(calProgress)
                }
            }
        }
    }
}

@Composable
private fun HeroMacroRow(label: String, consumed: Int, target: Int, color: Color) {
    // The fill is capped at a full bar, and a zero target gives an empty bar instead of dividing
    // by zero. For example, 45 of 120g gives 0.375, and 150 of 120g gives 1.
    val progress = if (target > 0) minOf(1f, consumed.toFloat() / target) else 0f
    // The macro name is part of the label, so each row's animation can be told apart in tooling.
    val animProgress by animateFloatAsState(
        targetValue = progress,
        animationSpec = spring(),
        label = "macro_$label",
    )

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = DSColors.avocado300, style = DSText.bodyMedium(11.sp))
            Spacer(modifier = Modifier.weight(1f))
            Text(consumed.toString(), color = Color(0xFFFFFCF3), style = DSText.numeric(12.sp, FontWeight.Bold).copy(fontFamily = FontFamily.Default))
            Spacer(modifier = Modifier.width(2.dp))
            Text("/ ${target}g", color = DSColors.avocado300, style = DSText.body(11.sp))
        }
        // The outer Box is the faint full-width track. Clipping it and the inner fill with
        // CircleShape rounds both ends of the bar.
        Box(
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.14f))
        ) {
            // The fill width is animProgress times the track width, so 0 draws nothing and 1
            // covers the whole track.
            Box(modifier = Modifier.fillMaxWidth(animProgress).fillMaxHeight().clip(CircleShape).background(color))
        }
    }
}

/**
 * Lays out label/value pairs row by row, with each row a Row of equal-weight columns.
 */
@Composable
fun ExtendedNutrientGrid(calProgress: Float) {
    // Placeholder静态数据
    val rows = listOf(
        listOf("纤维" to "10g / 25g", "钠" to "1200 / 2300mg"),
        listOf("糖" to "20g / 50g", "饱和脂肪" to "8g / 22g"),
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (row in rows) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each Pair is destructured into label and value. Every cell gets weight 1, so the
                // cells in a row split its width equally whatever the text length.
                for ((label, value) in row) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The label sits above its value in one column, and Alignment.Top on the
                        // Row keeps both cells' labels level if one value wraps.
                        Text(label, color = DSColors.avocado300, style = DSText.body(11.sp))
                        Text(value, color = Color(0xFFFFFCF3), style = DSText.numeric(12.sp, FontWeight.Bold).copy(fontFamily = FontFamily.Default))
                    }
                }
            }
        }
    }
}
