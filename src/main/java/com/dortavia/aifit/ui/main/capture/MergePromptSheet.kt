/*
 * Shows a bottom sheet for a food record whose main meal was already logged that day, letting the
 * user fold it into the earlier record or file it as a snack in one SnackSlot. The sheet holds two
 * pieces of local state, the chosen mode and the chosen slot, and reports the choice only when
 * confirm is tapped. Cancel, dismissal and confirm all go through the caller's callbacks, and the
 * sheet never hides itself. RecordSummaryRow shows the two records side by side, and ModeOption
 * draws the two selectable choices.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

/**
 * 同一天同一餐已经记过时弹出：合并进原来那顿，或改记为某个时段的加餐。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MergePromptSheet(
    existing: Record,
    incoming: Record,
    onMergeIntoExisting: () -> Unit,
    onAddAsSnack: (SnackSlot) -> Unit,
    onCancel: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half way.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // mode and slot are remembered without keys. They survive recomposition, but they are not
    // reset if different records are passed while the sheet stays shown. MERGE is preselected.
    var mode by remember { mutableStateOf(MergeMode.MERGE) }
    // 默认落在这次记录时间所在的加餐时段
    var slot by remember { mutableStateOf(SnackSlot.of(incoming.occurredAt)) }
    // A record without a mealType falls back to a generic wording, so the title and the merge
    // option still read as a sentence.
    val meal = existing.mealType?.displayName ?: "这一餐"

    // Swiping the sheet away or tapping outside it calls onCancel, exactly like the cancel button.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        sheetState = sheetState,
        containerColor = DSColors.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DSSpacing.xxl)
                .padding(bottom = DSSpacing.xxl),
            verticalArrangement = Arrangement.spacedBy(DSSpacing.md),
        ) {
            Text("${meal}已经记过一次了", color = DSColors.textPrimary, style = DSText.bodyMedium(16.sp))
            RecordSummaryRow("之前记的", existing)
            RecordSummaryRow("这次", incoming)

            ModeOption(
                title = "合并到这顿$meal",
                detail = "两次吃的算成同一顿",
                selected = mode == MergeMode.MERGE,
                onClick = { mode = MergeMode.MERGE },
            )
            ModeOption(
                title = "算作加餐",
                detail = "单独记成一次加餐",
                selected = mode == MergeMode.SNACK,
                onClick = { mode = MergeMode.SNACK },
            )
            // The slot chips appear only in snack mode. Switching back to merge hides them but
            // keeps the chosen slot, so it returns if snack mode is picked again.
            if (mode == MergeMode.SNACK) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // There is one chip per SnackSlot in declaration order, and only the one equal
                    // to slot is filled. A record at 13:20 starts on the afternoon chip, because
                    // SnackSlot.of maps 12–17 o'clock to AFTERNOON.
                    SnackSlot.entries.forEach { s ->
                        val active = s == slot
                        // clip comes before background and clickable so the fill and ripple follow
                        // the pill shape. padding comes last, so the padded area is tappable too.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(DSRadius.pill))
                                .background(if (active) DSColors.sage else DSColors.sageTint)
                                .clickable { slot = s }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(s.title, color = if (active) Color.White else DSColors.sage, style = DSText.body(13.sp))
                        }
                    }
                }
            }

            // Both buttons take weight 1f, so they split the row's width equally.
            Row(horizontalArrangement = Arrangement.spacedBy(DSSpacing.md), verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .border(1.5.dp, DSColors.sage.copy(alpha = 0.35f), RoundedCornerShape(DSRadius.pill))
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center,
                ) { Text("取消", color = DSColors.sage, style = DSText.bodyMedium(15.sp)) }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(50.dp)
                        .clip(RoundedCornerShape(DSRadius.pill))
                        .background(DSColors.sage)
                        .clickable {
                            // Merge needs no argument because the caller already holds both
                            // records. Snack passes whichever slot is selected at the moment of
                            // the tap.
                            when (mode) {
                                MergeMode.MERGE -> onMergeIntoExisting()
                                MergeMode.SNACK -> onAddAsSnack(slot)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("确定", color = Color.White, style = DSText.bodyMedium(15.sp)) }
            }
        }
    }
}

/**
 * One summary card: the label and the record's subtitle on the left, total kcal on the right.
 */
@Composable
private fun RecordSummaryRow(label: String, record: Record) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DSColors.cardSubtle)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column is measured after the kcal text. A long subtitle therefore wraps, up
        // to two lines, instead of pushing the kcal figure out of the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, color = DSColors.textMuted, style = DSText.caption(11.sp))
            Text(record.subtitle, color = DSColors.textPrimary, style = DSText.body(14.sp), maxLines = 2)
        }
        Spacer(Modifier.size(8.dp))
        Text("${record.totalKcal} kcal", color = DSColors.textPrimary, style = DSText.numeric(14.sp, FontWeight.Medium))
    }
}

/**
 * A selectable card for one choice. Selection is shown only through the border colour and the
 * filled or empty circle icon.
 */
@Composable
private fun ModeOption(title: String, detail: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .border(1.dp, if (selected) DSColors.sage else DSColors.divider, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = DSColors.textPrimary, style = DSText.bodyMedium(14.sp))
            Text(detail, color = DSColors.textMuted, style = DSText.caption(11.sp))
        }
        // contentDescription is null, so the icon is not announced on its own; the whole card is
        // the click target.
        Icon(
            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            tint = if (selected) DSColors.sage else DSColors.textMuted.copy(alpha = 0.4f),
            modifier = Modifier.size(16.dp),
        )
    }
}
