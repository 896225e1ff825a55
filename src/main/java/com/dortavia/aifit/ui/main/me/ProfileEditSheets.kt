/*
 * Shows two modal bottom sheets for editing profile fields: one picks a number on a ruler, the
 * other picks a fitness goal from cards. Each sheet keeps an editable draft in local remembered
 * state, seeded from its parameter. The draft goes back through onSave only when the confirm pill
 * is tapped, and onDismiss follows at once. Dismissing by swipe or by tapping outside calls only
 * onDismiss, so the edit is dropped. The caller decides whether a sheet is shown and should stop
 * composing it once onDismiss fires.
 */
package com.dortavia.aifit.ui.main.me

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.R
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.ui.components.SmoothRuler
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSText

/** 数字 + SmoothRuler + 确认 的底部面板。isDecimal 时数值按十分之一显示。 */
@Composable
fun ProfileRulerSheet(
    title: String,
    unit: String,
    initialValue: Int,
    range: IntRange,
    isDecimal: Boolean,
    majorEvery: Int,
    labelDivisor: Int,
    onSave: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // remember has no key, so initialValue is read only on first composition; a new initialValue
    // passed while the sheet stays composed does not reset the draft.
    var value by remember { mutableIntStateOf(initialValue) }
    // Recomputed from the draft on every recomposition. With isDecimal, a stored 725 shows as
    // 72.5; otherwise it shows as 725. The stored value itself is never divided, so onSave
    // receives 725 either way.
    val display = if (isDecimal) "%.1f".format(value / 10.0) else value.toString()

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            Text(text = title, style = DSText.title2(16.sp), color = DSColors.textPrimary)
            Spacer(Modifier.height(20.dp))
            // Bottom alignment lines up the bottom edges of the large number and the smaller unit
            // text.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = display,
                    style = DSText.numeric(48.sp, FontWeight.Bold).copy(fontFamily = FontFamily.Default),
                    color = DSColors.textPrimary
                )
                Spacer(Modifier.width(3.dp))
                Text(text = unit, style = DSText.body(18.sp), color = DSColors.textMuted)
            }

            Spacer(Modifier.height(24.dp))

            // The raw value goes in as it is whether or not isDecimal is set, so range must
            // use the same units as initialValue and onSave.
            SmoothRuler(
                value = value,
                onValueChange = { value = it },
                range = range,
                modifier = Modifier.height(56.dp),
                12.dp,
                majorEvery = majorEvery,
                labelDivisor = labelDivisor
            )

            Spacer(Modifier.height(32.dp))

            // 确认：实心 pill
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(DSColors.avocado700)
                    .clickable {
                        // onSave runs before onDismiss in the same click, so the caller has the
                        // new value before it hides the sheet.
                        onSave(value)
                        onDismiss()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text("确认", style = DSText.title2(16.sp), color = DSColors.cardBackground)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** 三个目标卡片选择面板 */
@Composable
fun ProfileGoalSheet(
    currentGoal: FitnessGoal,
    onSave: (FitnessGoal) -> Unit,
    onDismiss: () -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Holds the goal being picked. Tapping a card only changes this draft. currentGoal is read
    // only on first composition, since remember has no key.
    var selected by remember { mutableStateOf(currentGoal) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            Text(text = "你的目标", style = DSText.title2(16.sp), color = DSColors.textPrimary)
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // One card per FitnessGoal entry, in declaration order. Each card compares its
                // goal with the non-null draft, so exactly one card is highlighted at a time.
                FitnessGoal.entries.forEach { goal ->
                    GoalMiniCard(goal, selected == goal) { selected = goal }
                }
            }
            Spacer(Modifier.height(32.dp))
            // The 4.dp horizontal padding comes before clip, background and clickable, so a 4.dp
            // strip on each side is neither drawn nor tappable. This makes the pill slightly
            // narrower than the card row.
            Box(
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 4.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(DSColors.avocado700)
                    .clickable { onSave(selected); onDismiss() },
                contentAlignment = Alignment.Center
            ) {
                Text("确认", style = DSText.title2(16.sp), color = DSColors.cardBackground)
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Declared on RowScope so it can use weight(1f), which gives every card an equal share of the row
 * width whatever the length of its text.
 */
@Composable
private fun RowScope.GoalMiniCard(goal: FitnessGoal, isSelected: Boolean, onClick: () -> Unit) {
    // Animates between 1.0 and 1.03 when the selection changes, so the chosen card grows by 3
    // percent while the others ease back to normal size.
    val scale by animateFloatAsState(
        targetValue = if (isSelected) 1.03f else 1.0f,
        label = "goalMini"
    )
    // The when is an expression over the enum, so it must cover every FitnessGoal entry; a new
    // entry will not compile until it gets an icon here.
    val iconRes = when (goal) {
        FitnessGoal.LOSE_FAT -> R.drawable.goal_lose_fat
        FitnessGoal.GAIN_MUSCLE -> R.drawable.goal_gain_muscle
        FitnessGoal.MAINTAIN -> R.drawable.goal_maintain
    }
    // Modifier order matters here. Scale comes first, so the clip, fill, border and touch area all
    // grow together. clickable sits before padding, so the padding counts as part of the tap
    // target. An unselected card keeps a 0.dp transparent border, so both states share one
    // modifier chain.
    Column(
        modifier = Modifier
            .weight(1f)
            .scale(scale)
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(if (isSelected) DSColors.sageTint else DSColors.cardSubtle)
            .border(
                width = if (isSelected) 2.dp else 0.dp,
                color = if (isSelected) DSColors.avocado700 else Color.Transparent,
                shape = RoundedCornerShape(DSRadius.xl)
            )
            .clickable { onClick() }
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon's content description repeats the goal name shown in the text beneath it.
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = goal.displayName,
            modifier = Modifier.size(36.dp),
            contentScale = ContentScale.Fit
        )
        Text(goal.displayName, style = DSText.title2(15.sp), color = DSColors.textPrimary)
        // The subtitle is limited to one line, so long text in the narrow weighted card is cut off
        // instead of wrapping.
        Text(
            goal.subtitle, style = DSText.body(11.sp),
            color = DSColors.textMuted, textAlign = TextAlign.Center, maxLines = 1
        )
    }
}
