/*
 * Renders one recognized dish as an editable card and reports every edit upward through onChange
 * as a copied FoodItem; it never changes item in place. FoodItemRow holds the local UI state:
 * rename mode, the draft name, amount dragging, and the re-query flag and job. That state decides
 * whether the rename editor or the normal view is shown. Picking a candidate chip and committing a
 * typed name both go through requery, which sends the name to RecognitionService as text and
 * copies the first returned item's nutrition onto this one. Amount edits go through the baseline,
 * and the private composables below only draw and forward clicks.
 */
package com.dortavia.aifit.ui.main.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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

import com.dortavia.aifit.data.models.FoodCandidate
import com.dortavia.aifit.data.models.FoodItem
import com.dortavia.aifit.data.models.RecordSource
import com.dortavia.aifit.services.RecognitionService
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSText

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 单道菜的可调行：
 *  - 顶部: 菜名 + 候选胶囊 + "别的菜" 重命名 + kcal
 *  - 中部: 用量调节
 *  - 底部: 每 100g 营养卡 + 当前份量的营养卡 + 删除
 *
 * 候选胶囊可点击切换成识别模型列出的另一个候选；"别的菜"胶囊行内 inline-edit
 * 自由输入真实菜名，点确定后重查营养。
 */
@Composable
fun FoodItemRow(
    item: FoodItem,
    onChange: (FoodItem) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rename mode replaces the whole normal view with FoodRenameEditor. Every way of starting a
    // rename first resets newName to empty, so an abandoned draft never reappears.
    var isRenaming by remember { mutableStateOf(false) }
    var newName by remember { mutableStateOf("") }
    // FoodAmountSection sets this through onDraggingChange, and FoodCurrentSummary reads it. It
    // lives here because the two sibling composables share it.
    var isDraggingAmount by remember { mutableStateOf(false) }
    // While true, NameRow shows a spinner and swaps the kcal text for a progress label.
    var isRequerying by remember { mutableStateOf(false) }
    // The running re-query; a newer choice cancels it, so an older reply never lands last.
    var requeryJob by remember { mutableStateOf<Job?>(null) }

    // The same baseline feeds the amount section, the per-100g card and applyAmount, so all three
    // work from one value derived from item.
    val baseline = rememberFoodBaseline(item)
    // This scope belongs to the composition, so a re-query still running when the row leaves
    // composition is cancelled and never calls onChange.
    val scope = rememberCoroutineScope()

    /** 用 name 重新调识别，拿该菜的营养与份量。 */
    fun requery(name: String) {
        // The flag is set before the old job is cancelled. A cancelled job's finally sees isActive
        // false and leaves the flag alone, so the spinner stays up for the new request.
        isRequerying = true
        requeryJob?.cancel()
        requeryJob = scope.launch {
            try {
                // Each re-query builds its own RecognitionService instance.
                val recognizer = RecognitionService()
                val draft = recognizer.recognize(
                    null,
                    "我吃了$name",
                    RecordSource.text,
                    null,
                )
                // Only the first food item of the returned record is used. A null record, a null
                // list or an empty list leaves item unchanged, and the spinner still clears in
                // finally.
                val candidate = draft.record?.foodItems?.firstOrNull()
                if (candidate != null) {
                    // The copy keeps item's other fields, such as nameCandidates and cookState. It
                    // takes the name from the argument rather than from the candidate, replaces
                    // amount, display text, kcal and macros, and keeps the old emoji when the
                    // candidate has none.
                    onChange(
                        item.copy(
                            name = name,
                            amountG = candidate.amountG,
                            amountDisplay = candidate.amountDisplay,
                            kcal = candidate.kcal,
                            proteinG = candidate.proteinG,
                            carbG = candidate.carbG,
                            fatG = candidate.fatG,
                            emoji = candidate.emoji ?: item.emoji,
                        ),
                    )
                }
            } catch (_: Throwable) {
                // 失败保持原值
            } finally {
                // Clears the spinner on every path, including failure and an empty result, but not
                // for a re-query cancelled by a newer one that is still running.
                if (isActive) isRequerying = false
            }
        }
    }

    // This is a rounded, padded card with 12dp gaps between sections, shared by the editor and the
    // normal view.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DSColors.cardSubtle)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // In rename mode the editor replaces every other section, including the delete button.
        if (isRenaming) {
            // Commit trims the draft and always leaves rename mode. It sends a request only when
            // the trimmed text is non-empty and differs from the current name. For example, " Beef
            // stew " trims to "Beef stew"; if item.name is already "Beef stew", the editor just
            // closes.
            FoodRenameEditor(
                name = newName,
                onNameChange = { newName = it },
                onCancel = { isRenaming = false },
                onCommit = {
                    val trimmed = newName.trim()
                    isRenaming = false
                    if (trimmed.isNotEmpty() && trimmed != item.name) requery(trimmed)
                },
            )
        } else {
            // NameRow switches to its spinner state while isRequerying is true.
            NameRow(item = item, isRequerying = isRequerying)

            // 候选胶囊 + "别的菜"
            val candidates = item.nameCandidates
            // A null or empty candidate list still shows a standalone CustomNameChip, so renaming
            // stays reachable.
            if (!candidates.isNullOrEmpty()) {
                // Tapping the chip that already matches item.name sends no request, because onPick
                // compares names first.
                CandidatesRow(
                    candidates = candidates,
                    currentName = item.name,
                    onPick = { name -> if (name != item.name) requery(name) },
                    onStartRename = {
                        newName = ""
                        isRenaming = true
                    },
                )
            } else {
                // 没候选也要给重命名入口
                CustomNameChip(
                    onStartRename = {
                        newName = ""
                        isRenaming = true
                    },
                )
            }

            // A faint divider separates the name and candidate rows from the amount and nutrition
            // sections.
            HorizontalDivider(color = DSColors.divider.copy(alpha = 0.35f))

            // 份量调节
            FoodAmountSection(
                item = item,
                baseline = baseline,
                isDragging = isDraggingAmount,
                onDraggingChange = { isDraggingAmount = it },
                onAmountChange = { newG ->
                    onChange(baseline.applyAmount(item = item, newG = newG))
                },
            )

            // 每 100g 卡
            FoodPer100gCard(baseline = baseline)

            // 当前选中份量的营养卡
            FoodCurrentSummary(item = item, isDragging = isDraggingAmount)

            // 删除按钮贴底
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping the label calls onDelete directly, with no confirmation step.
                Box(
                    modifier = Modifier
                        .clickable(onClick = onDelete)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "删除这道",
                        color = DSColors.warning,
                        style = DSText.caption(11.sp),
                    )
                }
            }
        }
    }
}

/**
 * Falls back to a placeholder when the name is empty. While a re-query runs, it shows a small
 * spinner and replaces the kcal figure with a progress label, so the old kcal is not shown next to
 * a changing name.
 */
@Composable
private fun NameRow(item: FoodItem, isRequerying: Boolean) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = item.name.ifEmpty { "未命名" },
            color = DSColors.textPrimary,
            style = DSText.bodyMedium(16.sp),
        )
        CookStateTag(state = item.cookState)
        if (isRequerying) {
            CircularProgressIndicator(
                modifier = Modifier.size(12.dp),
                color = DSColors.sage,
                strokeWidth = 2.dp,
            )
        }
        // The weighted spacer pushes the kcal text to the far end of the row.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = if (isRequerying) "重查中..." else "约 ${item.kcal} kcal",
            color = if (isRequerying) DSColors.textMuted else DSColors.textPrimary,
            style = DSText.numeric(15.sp, FontWeight.Medium),
        )
    }
}

/**
 * Only "raw" and "cooked" produce a tag. Any other value, including null, returns early from the
 * composable and draws nothing.
 */
@Composable
private fun CookStateTag(state: String?) {
    val (label, color) = when (state) {
        "raw" -> Pair("生", DSColors.carrot)
        "cooked" -> Pair("熟", DSColors.sage)
        else -> return
    }
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(text = label, color = color, style = DSText.label(10.sp))
    }
}

/**
 * Shows the candidates in a horizontally scrolling row. A chip is filled when its name exactly
 * equals currentName, and the rename chip always comes last.
 */
@Composable
private fun CandidatesRow(
    candidates: List<FoodCandidate>,
    currentName: String,
    onPick: (String) -> Unit,
    onStartRename: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The match is an exact string comparison, so after a free-typed rename no candidate chip
        // is highlighted.
        candidates.forEach { cand ->
            val isActive = cand.name == currentName
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        if (isActive) DSColors.sage
                        else DSColors.sage.copy(alpha = 0.12f),
                    )
                    .clickable { onPick(cand.name) }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = cand.name,
                    color = if (isActive) Color.White else DSColors.avocado700,
                    style = DSText.bodyMedium(12.sp),
                )
            }
        }
        CustomNameChip(onStartRename = onStartRename)
    }
}

/**
 * This outlined chip only calls onStartRename. It appears at the end of CandidatesRow, or alone
 * when there are no candidates.
 */
@Composable
private fun CustomNameChip(onStartRename: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, SolidColor(DSColors.sage.copy(alpha = 0.4f)), RoundedCornerShape(20.dp))
            .clickable(onClick = onStartRename)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = null,
                modifier = Modifier.size(10.dp),
                tint = DSColors.textSecondary,
            )
            Text(
                text = "别的菜",
                color = DSColors.textSecondary,
                style = DSText.body(12.sp),
            )
        }
    }
}

/**
 * The editor is stateless: the caller owns the text through name and onNameChange, and decides
 * what cancel and commit do.
 */
@Composable
private fun FoodRenameEditor(
    name: String,
    onNameChange: (String) -> Unit,
    onCancel: () -> Unit,
    onCommit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("菜名", color = DSColors.textMuted, style = DSText.caption(11.sp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .border(1.dp, DSColors.sage.copy(alpha = 0.3f), RoundedCornerShape(10.dp))
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint is drawn under the text field in the same Box and disappears as soon as
            // name has a character.
            if (name.isEmpty()) {
                Text(
                    "打什么都行，比如：番茄牛腩",
                    color = DSColors.textMuted,
                    style = DSText.body(14.sp),
                )
            }
            BasicTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = DSColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
        }
        Text(
            "打完点\"确定\"，AI会查这道菜的营养",
            color = DSColors.textMuted,
            style = DSText.caption(11.sp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .border(1.dp, DSColors.textMuted.copy(alpha = 0.3f), RoundedCornerShape(DSRadius.pill))
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Text("取消", color = DSColors.textSecondary, style = DSText.bodyMedium(14.sp))
            }
            // Whitespace-only input keeps the confirm button dimmed and unclickable. The caller's
            // onCommit trims again before it acts.
            val enabled = name.trim().isNotEmpty()
            // When disabled, the button keeps its place but drops to half-opacity sage, and its
            // clickable ignores taps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(42.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(if (enabled) DSColors.sage else DSColors.sage.copy(alpha = 0.5f))
                    .clickable(enabled = enabled, onClick = onCommit),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "确定",
                    color = Color.White,
                    style = DSText.bodyMedium(14.sp),
                )
            }
        }
    }
}
