/*
 * Renders one editable exercise card and keeps its calorie estimate in step with each edit. The
 * classification helpers decide whether an item counts as cardio, from its muscle group or from
 * keywords in its name. That choice picks the tag text and colour, the stepper fields shown and
 * the calorie formula. Every edit, from stepper taps or a confirmed rename, builds a modified
 * copy, passes it through refreshKcal and hands it to onChange; the row never mutates the item
 * itself. The only local state is the rename flag and draft text, which switch the card between
 * its display layout and the inline name editor.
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.floor

/**
 * Name substrings that mark an exercise as cardio; isCardio matches by contains, so a longer name
 * such as "室内跑步" still matches "跑步".
 */
private val cardioKeywords = setOf(
    "步行", "走路", "快走", "跑步", "慢跑", "骑行", "骑车",
    "游泳", "跳绳", "HIIT", "椭圆机", "爬楼", "爬山", "划船"
)

/**
 * Checks the muscle group first, so an item tagged with the cardio marker counts as cardio
 * whatever its name. A null muscle group falls through to the name keyword scan.
 */
fun ExerciseItem.isCardio(): Boolean {
    if (muscleGroup?.contains("有氧") == true) return true
    return cardioKeywords.any { name.contains(it) }
}

/**
 * Cardio wins before the muscle group is read. A blank or null group gives the plain strength
 * label. A single body-part character gets "部" appended, so "胸" becomes "胸部力量训练". Any other text,
 * such as "胸肌", is used unchanged.
 */
fun ExerciseItem.trainingTag(): String {
    if (isCardio()) return "有氧训练"
    val raw = (muscleGroup ?: "").trim()
    if (raw.isEmpty()) return "力量训练"
    val bodyParts = setOf("胸", "背", "腿", "腰", "肩", "臂", "腹", "臀")
    val rendered = if (raw in bodyParts) "${raw}部" else raw
    return "${rendered}力量训练"
}

/**
 * Null or non-positive sets or reps give 0 before any weight is read. Example: weight null, 3 sets
 * of 10 uses an effective 15 kg, so volume is 450, and 450 × 0.025 + 3 × 2 = 17.25, truncated to
 * 17.
 */
fun strengthKcal(weight: Double?, sets: Int?, reps: Int?): Int {
    val s = sets ?: 0
    val r = reps ?: 0
    if (s <= 0 || r <= 0) return 0
    // Volume-based estimate; loads below 15 kg count as 15 kg.
    val eff = maxOf(weight ?: 0.0, 15.0)
    val volume = s.toDouble() * r.toDouble() * eff
    return maxOf(1, (volume * 0.025 + s * 2.0).toInt())
}

/**
 * Null or non-positive duration gives 0. The first matching branch wins, so a name containing both
 * "慢跑" and "快走" gets 7.0. Example: a 30-minute "跑步" gives 7.0 × 65 × 30 / 60 = 227.5, truncated to
 * 227.
 */
fun cardioKcal(name: String, durationMin: Int?): Int {
    val minutes = durationMin ?: 0
    if (minutes <= 0) return 0
    // MET × assumed body weight × hours
    val weightKg = 65.0
    val met = when {
        name.contains("跑步") || name.contains("慢跑") -> 7.0
        name.contains("快走") || name.contains("走路") || name.contains("步行") -> 4.0
        name.contains("骑行") || name.contains("骑车") -> 7.0
        name.contains("游泳") -> 8.0
        name.contains("跳绳") -> 12.0
        name.contains("HIIT") -> 10.0
        // Matches the shorter "椭圆", so any name containing it gets 5.0. Cardio items with no
        // keyword in their name, flagged only through the muscle group, fall through to 6.0.
        name.contains("椭圆") -> 5.0
        name.contains("爬楼") || name.contains("爬山") -> 8.0
        name.contains("划船") -> 7.0
        else -> 6.0
    }
    return maxOf(1, (met * weightKg * minutes / 60.0).toInt())
}

/**
 * The formula follows isCardio, which depends on the name, so a rename can switch an item between
 * formulas. Fields the chosen formula ignores stay on the item. When the value already matches,
 * the same instance is returned and no copy is made.
 */
fun refreshKcal(item: ExerciseItem): ExerciseItem {
    val newValue = if (item.isCardio()) {
        cardioKcal(item.name, item.durationMin)
    } else {
        strengthKcal(item.weightKg, item.sets, item.reps)
    }
    return if (newValue == item.estimatedKcalBurned) item else item.copy(estimatedKcalBurned = newValue)
}

@Composable
fun ExerciseItemRow(
    item: ExerciseItem,
    historyHint: Pair<Date, ExerciseItem>?,
    onChange: (ExerciseItem) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both values are remembered for this row's composition and are never handed to the caller.
    // isRenaming swaps the whole card body for the editor.
    var isRenaming by remember { mutableStateOf(false) }
    var renameText by remember { mutableStateOf("") }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DSColors.cardSubtle)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // A confirm with blank text closes the editor and leaves the item unchanged. The editor
        // also disables its confirm button in that case.
        if (isRenaming) {
            RenameEditor(
                value = renameText,
                onValueChange = { renameText = it },
                onCancel = { isRenaming = false },
                onConfirm = {
                    val trimmed = renameText.trim()
                    if (trimmed.isNotEmpty()) {
                        // Recomputes calories because the new name can change the cardio
                        // classification and its MET value.
                        onChange(refreshKcal(item.copy(name = trimmed)))
                    }
                    isRenaming = false
                }
            )
        } else {
            NameRow(item)
            CustomNameButton {
                // Clears the draft on each opening, so the editor starts empty rather than showing
                // the current name.
                renameText = ""
                isRenaming = true
            }
            // The hint appears only when the caller supplies a previous date and item.
            historyHint?.let { HistoryHint(it) }
            if (item.isCardio()) {
                CardioFields(item, onChange)
            } else {
                StrengthFields(item, onChange)
            }
            // Shows the stored estimatedKcalBurned without recomputing it. It relies on the edits
            // above having gone through refreshKcal.
            CalorieBreakdown(item)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Deletion calls onDelete directly with no confirmation step.
                Box(
                    modifier = Modifier
                        .clickable(onClick = onDelete)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(
                        "删除这个动作",
                        color = DSColors.warning,
                        style = DSText.caption(11.sp)
                    )
                }
            }
        }
    }
}

@Composable
private fun NameRow(item: ExerciseItem) {
    // The same colour is used at full strength for the tag text and at 12% alpha for its chip
    // background.
    val tagColor = if (item.isCardio()) DSColors.carrot else DSColors.avocado700
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the name take the leftover width so the tag chip keeps its natural size.
        // Long names wrap to at most two lines.
        Text(
            text = item.name.ifEmpty { "未命名动作" },
            modifier = Modifier.weight(1f),
            style = DSText.bodyMedium(16.sp),
            color = DSColors.textPrimary,
            maxLines = 2
        )
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(tagColor.copy(alpha = 0.12f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = item.trainingTag(),
                style = DSText.caption(11.sp),
                color = tagColor
            )
        }
    }
}

@Composable
private fun CustomNameButton(onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, SolidColor(DSColors.sage.copy(alpha = 0.4f)), RoundedCornerShape(20.dp))
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 3.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(10.dp),
                    tint = DSColors.textSecondary
                )
                Text(
                    "别的动作",
                    style = DSText.body(12.sp),
                    color = DSColors.textSecondary
                )
            }
        }
    }
}

@Composable
private fun HistoryHint(hint: Pair<Date, ExerciseItem>) {
    // "M/d" has no zero padding, so the fifth of March renders as "3/5".
    val fmt = SimpleDateFormat("M/d", Locale.CHINA)
    val parts = mutableListOf<String>()
    val weight = hint.second.weightKg
    if (weight != null && weight > 0) {
        // Whole weights drop the decimal, so 60.0 shows as "60kg" and 62.5 as "62.5kg".
        parts.add(if (weight == floor(weight)) "${weight.toInt()}kg" else "%.1fkg".format(weight))
    }
    val sets = hint.second.sets
    val reps = hint.second.reps
    // Sets and reps are shown only as a pair; if either is missing or zero, that part is omitted.
    if (sets != null && reps != null && sets > 0 && reps > 0) {
        parts.add("${sets}组×${reps}次")
    }
    // Parts are joined with " × " behind a leading space, for example " 60kg × 3组×10次". With no
    // parts, the sentence ends right after "是".
    val summary = if (parts.isEmpty()) "" else " " + parts.joinToString(" × ")

    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(DSColors.sage.copy(alpha = 0.08f))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Filled.StarBorder,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = DSColors.sage
        )
        Text(
            "上次 ${fmt.format(hint.first)} 你做的是$summary",
            style = DSText.caption(11.sp),
            color = DSColors.textSecondary
        )
    }
}

@Composable
private fun CalorieBreakdown(item: ExerciseItem) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DSColors.carrotBG)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            "这组消耗",
            style = DSText.caption(10.sp),
            color = DSColors.textMuted
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "约 ${item.estimatedKcalBurned} kcal",
                style = DSText.numeric(14.sp, FontWeight.Medium),
                color = DSColors.carrot
            )
            // The spacer pushes the volume summary to the right edge of the row.
            Spacer(modifier = Modifier.weight(1f))
            if (!item.isCardio()) {
                val w = item.weightKg
                val s = item.sets
                val r = item.reps
                // Shown only when all three values are positive. toInt drops any fraction, so 62.5
                // kg reads as 62kg here.
                if (w != null && w > 0 && s != null && s > 0 && r != null && r > 0) {
                    Text(
                        "${w.toInt()}kg × ${s}组 × ${r}次",
                        style = DSText.caption(11.sp),
                        color = DSColors.textMuted
                    )
                }
            }
        }
    }
}

@Composable
private fun RenameEditor(
    value: String,
    onValueChange: (String) -> Unit,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Trimmed so that whitespace-only input keeps the confirm button disabled, matching the trim
    // in the caller's onConfirm.
    val canConfirm = value.trim().isNotEmpty()
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            "动作名",
            style = DSText.caption(11.sp),
            color = DSColors.textMuted
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(1.dp, DSColors.sage.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                .padding(12.dp)
        ) {
            // Box stacks its children, so this placeholder sits under the empty text field. It
            // disappears after the first character.
            if (value.isEmpty()) {
                Text(
                    "打什么都行，比如：卧推",
                    style = DSText.body(14.sp),
                    color = DSColors.textMuted
                )
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    color = DSColors.textPrimary
                )
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .border(1.dp, DSColors.textMuted.copy(alpha = 0.3f), RoundedCornerShape(DSRadius.pill))
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "取消",
                    style = DSText.bodyMedium(14.sp),
                    color = DSColors.textSecondary
                )
            }
            // When the draft is blank, the button dims to half alpha and its clickable is
            // disabled, so onConfirm cannot fire.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(if (canConfirm) DSColors.sage else DSColors.sage.copy(alpha = 0.5f))
                    .clickable(enabled = canConfirm, onClick = onConfirm),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "确定",
                    style = DSText.bodyMedium(14.sp),
                    color = Color.White
                )
            }
        }
    }
}

/** 有氧：只调时长（每次 ±5 分钟），改完按新时长重算消耗。 */
@Composable
private fun CardioFields(item: ExerciseItem, onChange: (ExerciseItem) -> Unit) {
    // A null duration is treated as 0, so the first plus tap gives 5. Minus clamps at zero, so
    // from 3 it goes to 0, not -2.
    val minutes = item.durationMin ?: 0
    StepperField(
        label = "时长",
        value = "$minutes",
        unit = "分钟",
        onMinus = { onChange(refreshKcal(item.copy(durationMin = maxOf(0, minutes - 5)))) },
        onPlus = { onChange(refreshKcal(item.copy(durationMin = minutes + 5))) },
    )
}

/** 力量：组数、每组次数、重量（±2.5kg），改完按新数据重算消耗。 */
@Composable
private fun StrengthFields(item: ExerciseItem, onChange: (ExerciseItem) -> Unit) {
    // Null values start at zero, so the first plus on missing sets yields 1. Each change is
    // recomputed through refreshKcal before being passed up.
    val sets = item.sets ?: 0
    val reps = item.reps ?: 0
    val weight = item.weightKg ?: 0.0
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        StepperField(
            label = "组数",
            value = "$sets",
            unit = "组",
            onMinus = { onChange(refreshKcal(item.copy(sets = maxOf(0, sets - 1)))) },
            onPlus = { onChange(refreshKcal(item.copy(sets = sets + 1))) },
        )
        StepperField(
            label = "每组",
            value = "$reps",
            unit = "次",
            onMinus = { onChange(refreshKcal(item.copy(reps = maxOf(0, reps - 1)))) },
            onPlus = { onChange(refreshKcal(item.copy(reps = reps + 1))) },
        )
        // Steps of 2.5 from a whole or half value stay exact in a Double, for example 0 → 2.5 → 5.
        // Minus clamps at 0.0, so 1.0 drops to 0.0.
        StepperField(
            label = "重量",
            // Whole weights drop the decimal, as in the history hint.
            value = if (weight == floor(weight)) "${weight.toInt()}" else "%.1f".format(weight),
            unit = "kg",
            onMinus = { onChange(refreshKcal(item.copy(weightKg = maxOf(0.0, weight - 2.5)))) },
            onPlus = { onChange(refreshKcal(item.copy(weightKg = weight + 2.5))) },
        )
    }
}

@Composable
private fun StepperField(
    label: String,
    value: String,
    unit: String,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // Lays out the label on the left, then pushes the minus button, value and plus button to the
    // right with the spacer.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, style = DSText.caption(12.sp), color = DSColors.textMuted)
        Spacer(modifier = Modifier.weight(1f))
        // The label is reused in the accessibility click description, for example "减少组数" for the
        // sets row.
        StepButton("−", "减少$label", onMinus)
        Text(
            "$value $unit",
            modifier = Modifier.padding(horizontal = 10.dp),
            style = DSText.numeric(14.sp, FontWeight.Medium),
            color = DSColors.textPrimary
        )
        StepButton("+", "增加$label", onPlus)
    }
}

@Composable
private fun StepButton(symbol: String, description: String, onClick: () -> Unit) {
    // onClickLabel gives accessibility services the spoken action, while the visible symbol stays
    // a single character.
    Box(
        modifier = Modifier
            .size(28.dp)
            .clip(RoundedCornerShape(DSRadius.pill))
            .background(DSColors.sage.copy(alpha = 0.1f))
            .clickable(onClickLabel = description, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(symbol, style = DSText.bodyMedium(16.sp), color = DSColors.sage)
    }
}
