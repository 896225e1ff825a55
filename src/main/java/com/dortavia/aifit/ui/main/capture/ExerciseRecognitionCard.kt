/*
 * Renders an editable card for the exercises in a workout `Record`: an estimated-calorie summary,
 * one numbered row per exercise item, and a button that appends a new item. The card holds no
 * state of its own. Every edit, delete or add builds a new item list from the list read during
 * this composition, copies the record with it, and hands the copy to `onRecordChange`. The caller
 * must store that record and pass it back for the change to show.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

import java.util.Date

import kotlin.math.abs

/**
 * Only `exerciseItems` is replaced in emitted copies, so `totalKcal` keeps its old value unless
 * the caller recomputes it. `historyLookup` is optional; without it, no row gets a history hint.
 */
@Composable
fun ExerciseRecognitionCard(
    record: Record,
    onRecordChange: (Record) -> Unit,
    historyLookup: ((String) -> Pair<Date, ExerciseItem>?)? = null
) {
    // A null item list renders zero rows, but the add button still works. Adding to a null list
    // emits a record holding a one-item list.
    val items = record.exerciseItems.orEmpty()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpacing.xl)
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(Color.White)
    ) {
        // The absolute value is shown, so a stored total of -320 displays as 320.
        TotalSummary(
            kcal = abs(record.totalKcal),
            modifier = Modifier
                .padding(horizontal = DSSpacing.lg)
                .padding(top = DSSpacing.md, bottom = DSSpacing.sm)
        )

        Column(verticalArrangement = Arrangement.spacedBy(DSSpacing.sm)) {
            // Each row's callbacks capture its `idx` and the `items` list from this composition,
            // not a live view of the record.
            items.forEachIndexed { idx, item ->
                ExerciseLabel(
                    index = idx,
                    modifier = Modifier
                        .padding(horizontal = DSSpacing.lg)
                        .padding(top = if (idx == 0) 6.dp else 4.dp)
                )
                // The lookup is called once per row on every recomposition, keyed by the item's
                // name. A null result, or no lookup at all, passes a null hint.
                val history = historyLookup?.invoke(item.name)
                ExerciseItemRow(
                    item = item,
                    historyHint = history,
                    onChange = { updated ->
                        val copy = items.toMutableList()
                        if (idx < copy.size) {
                            // The bounds check above drops the edit silently when `idx` is past
                            // the end of the captured list. This avoids an index exception rather
                            // than reporting it.
                            copy[idx] = updated
                            onRecordChange(record.copy(exerciseItems = copy))
                        }
                    },
                    onDelete = {
                        val copy = items.toMutableList()
                        if (idx < copy.size) {
                            // Removing shifts later items down by one. Since the labels come from
                            // the list index, "第 3" becomes "第 2" on the next composition.
                            copy.removeAt(idx)
                            onRecordChange(record.copy(exerciseItems = copy))
                        }
                    },
                    modifier = Modifier.padding(horizontal = DSSpacing.lg)
                )
            }

            // + Add action
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DSSpacing.lg, vertical = 6.dp)
                    .padding(bottom = DSSpacing.md)
                    .clip(RoundedCornerShape(14.dp))
                    .border(
                        width = 1.2.dp,
                        color = DSColors.sage.copy(alpha = 0.4f),
                        shape = RoundedCornerShape(14.dp)
                    )
                    .clickable {
                        // The new item is appended after the existing ones with fixed defaults: 4
                        // sets, 12 reps, no weight, no duration and 0 kcal. The displayed total
                        // therefore does not change when it is added.
                        val copy = items.toMutableList()
                        copy.add(
                            ExerciseItem(
                                name = "新动作",
                                muscleGroup = "胸",
                                sets = 4,
                                reps = 12,
                                weightKg = null,
                                durationMin = null,
                                estimatedKcalBurned = 0
                            )
                        )
                        onRecordChange(record.copy(exerciseItems = copy))
                    }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text("+", color = DSColors.sage, style = DSText.bodyMedium(18.sp))
                    Text("加一个动作", color = DSColors.sage, style = DSText.caption(13.sp))
                }
            }
        }
    }
}

/**
 * Shows one calorie figure with a label on the left and the number plus unit pushed to the right
 * by the weighted spacer.
 */
@Composable
private fun TotalSummary(kcal: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(DSColors.sage.copy(alpha = 0.08f))
            .padding(14.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Text("估算消耗", color = DSColors.sage, style = DSText.body(13.sp))
        Spacer(Modifier.weight(1f))
        // The number is prefixed with "约", so a value of 320 reads "约 320".
        Text("约 $kcal", color = DSColors.textPrimary, style = DSText.numeric(22.sp, FontWeight.SemiBold))
        Spacer(Modifier.width(4.dp))
        Text("kcal", color = DSColors.textMuted, style = DSText.body(12.sp), modifier = Modifier.padding(bottom = 2.dp))
    }
}

/**
 * Converts the zero-based list index to a one-based heading, so index 0 shows "第 1 个动作".
 */
@Composable
private fun ExerciseLabel(index: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A 3×13 dp rounded bar in the sage colour, used as an accent before the heading text.
        Box(
            modifier = Modifier
                .size(3.dp, 13.dp)
                .clip(RoundedCornerShape(1.5.dp))
                .background(DSColors.sage)
        )
        Text(
            "第 ${index + 1} 个动作",
            color = DSColors.textPrimary,
            style = DSText.bodyMedium(13.sp)
        )
    }
}
