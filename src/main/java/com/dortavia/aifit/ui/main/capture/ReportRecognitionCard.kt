/*
 * Renders a report's recognition results as a selectable card and turns the checked items into
 * memory entries. buildDrafts derives the candidate drafts from the record's reportDetail. The
 * card holds the only selection state, a set of draft ids, and passes it down to GroupSection and
 * EntryRow. Those composables hold no state and report taps back through onToggle. On save, the
 * drafts whose ids are selected are converted to MemoryEntry objects and handed to onSaveAsMemory
 * in one list.
 */
package com.dortavia.aifit.ui.main.capture

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Circle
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.models.MemorySourceType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.ReportDetail
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText

/**
 * 拍图类型 = 报告时插在拍图消息之后的卡片
 *
 * - sage 顶部小标签「AI看到几个重点」（手写+sage）
 * - 候选按行排：医学异常（tomato 点）+ 饮食/运动（avocado 点）
 * - 默认全选
 * - 底部按钮：[ 先不记 / 保存到我的设置 ]
 */
@Composable
fun ReportRecognitionCard(
    record: Record,
    onSaveAsMemory: ((List<MemoryEntry>) -> Unit)? = null,
    onCancel: (() -> Unit)? = null
) {
    // reportDetail may be null. In that case buildDrafts yields no candidates and the card shows
    // only the summary text, the disclaimer and the buttons.
    val detail = record.reportDetail
    // Keyed on detail, so the drafts are rebuilt only when the detail changes, not on every
    // recomposition caused by toggling.
    val candidates = remember(detail) { buildDrafts(detail) }
    // Keyed on candidates, so a rebuilt candidate list resets the selection to every id, which
    // gives the default of all items selected. Ids that are equal collapse in the set, so drafts
    // sharing an id toggle together.
    var selectedIds by remember(candidates) { mutableStateOf(candidates.map { it.id }.toSet()) }

    // The two groups partition the candidates by category. buildDrafts emits only the health and
    // allergy categories, so every candidate falls into exactly one group.
    val healthGroup = candidates.filter { it.category == MemoryCategory.health }
    val allergyGroup = candidates.filter { it.category == MemoryCategory.allergy }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpacing.xl)
            .clip(RoundedCornerShape(DSRadius.xl))
            .background(Color.White)
            .padding(DSSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(DSSpacing.md)
    ) {
        // 顶部提示
        TopHint()

        // An empty group renders no header at all.
        if (healthGroup.isNotEmpty()) {
            GroupSection(
                title = "记到「身体状况」",
                entries = healthGroup,
                selected = selectedIds,
                onToggle = { id ->
                    selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                }
            )
        }
        if (allergyGroup.isNotEmpty()) {
            GroupSection(
                title = "记到「忌口与禁忌」",
                entries = allergyGroup,
                selected = selectedIds,
                onToggle = { id ->
                    selectedIds = if (id in selectedIds) selectedIds - id else selectedIds + id
                }
            )
        }

        // The fallback text appears only when there are no candidates. It shows the record's
        // summary, or a placeholder meaning "recognizing" while reportSummary is still null.
        if (candidates.isEmpty()) {
            Text(
                text = record.reportSummary ?: "识别中…",
                style = DSText.caption(12.sp),
                color = DSColors.textMuted,
                modifier = Modifier.padding(vertical = DSSpacing.md)
            )
        }

        // Always shown, even when there are no candidates.
        DisclaimerBar(detail)

        // Without a save callback the card is read-only and shows no buttons, including the cancel
        // button.
        if (onSaveAsMemory != null) {
            BottomButtons(
                selectedCount = selectedIds.size,
                onCancel = { onCancel?.invoke() },
                onSave = {
                    val picked = candidates.filter { it.id in selectedIds }
                        .map {
                            // The content string uses the same "title（reason）" format that
                            // EntryRow displays, so the stored memory reads exactly as the row
                            // did. Each entry is tagged with the originating record id and the
                            // conversation source type.
                            MemoryEntry(
                                category = it.category,
                                content = if (it.reason != null) "${it.title}（${it.reason}）" else it.title,
                                sourceRecordId = record.id,
                                avoidKeywords = it.avoidKeywords,
                                sourceType = MemorySourceType.conversation
                            )
                        }
                    onSaveAsMemory(picked)
                }
            )
        }
    }
}

/**
 * Static header. It takes no parameters and is independent of the candidates.
 */
@Composable
private fun TopHint() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DSColors.sage.copy(alpha = 0.08f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A small sage star sits beside the handwritten-style heading.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Filled.Star, contentDescription = null, tint = DSColors.sage, modifier = Modifier.size(10.dp))
            Text(
                "AI看到几个重点",
                style = DSText.hand(16.sp),
                color = DSColors.textPrimary
            )
        }
        Text(
            "这些会记到你的设置里，帮你调整后续推荐",
            style = DSText.caption(11.sp),
            color = DSColors.textMuted
        )
    }
}

/**
 * Lays out one titled list of rows. Selection is read from the shared set, and each row forwards
 * its own id to onToggle, so the caller decides how the set changes.
 */
@Composable
private fun GroupSection(
    title: String,
    entries: List<ReportEntryDraft>,
    selected: Set<String>,
    onToggle: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = DSText.caption(11.sp), color = DSColors.textMuted)
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows follow the order in which buildDrafts produced the drafts.
            entries.forEach { e ->
                val isSelected = e.id in selected
                EntryRow(e, isSelected) { onToggle(e.id) }
            }
        }
    }
}

/**
 * The whole row is clickable, not just the check icon. The dot colour is tomato for health entries
 * and avocado700 for any other category.
 */
@Composable
private fun EntryRow(
    entry: ReportEntryDraft,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DSColors.cardSubtle)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // 状态点
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(6.dp)
                .clip(CircleShape)
                .background(
                    if (entry.category == MemoryCategory.health) DSColors.tomato else DSColors.avocado700
                )
        )
        // The reason is appended in full-width parentheses only when it is non-null. The
        // weight(1f) lets long titles wrap while the icon keeps its size.
        Text(
            text = if (entry.reason != null) "${entry.title}（${entry.reason}）" else entry.title,
            style = DSText.body(13.sp),
            color = DSColors.textPrimary,
            modifier = Modifier.weight(1f)
        )
        // The icon is a filled sage check when selected and a faint outlined circle when not.
        Icon(
            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
            contentDescription = null,
            tint = if (selected) DSColors.sage else DSColors.textMuted.copy(alpha = 0.4f),
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * The disclaimer comes from the detail when one is present.
 */
@Composable
private fun DisclaimerBar(detail: ReportDetail?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(DSColors.warningBG)
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Filled.Info,
            contentDescription = null,
            tint = DSColors.warning,
            modifier = Modifier.padding(top = 1.dp).size(11.dp)
        )
        // A null detail or a null disclaimer falls back to the built-in reference-only medical
        // notice.
        Text(
            text = detail?.disclaimer ?: "仅供参考，不构成医疗建议。如指标持续异常请咨询医生。",
            style = DSText.caption(11.sp),
            color = DSColors.textSecondary,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Both buttons share the row equally through weight(1f).
 */
@Composable
private fun BottomButtons(
    selectedCount: Int,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Cancel stays clickable regardless of the selection.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(DSRadius.pill))
                .border(
                    width = 1.2.dp,
                    color = DSColors.textMuted.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(DSRadius.pill)
                )
                .clickable(onClick = onCancel),
            contentAlignment = Alignment.Center
        ) {
            Text("先不记", style = DSText.bodyMedium(15.sp), color = DSColors.textSecondary)
        }

        // With zero items selected, save is dimmed to half-alpha sage and its click is disabled.
        // This means onSaveAsMemory is never called with an empty list.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(DSRadius.pill))
                .background(if (selectedCount > 0) DSColors.sage else DSColors.sage.copy(alpha = 0.5f))
                .clickable(enabled = selectedCount > 0, onClick = onSave),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "保存到我的设置",
                style = DSText.bodyMedium(15.sp),
                color = Color.White
            )
        }
    }
}

/**
 * Converts a report detail into at most one health draft per abnormal indicator, plus up to two
 * allergy drafts. Results are ordered as health drafts first, then diet, then exercise.
 */
private fun buildDrafts(detail: ReportDetail?): List<ReportEntryDraft> {
    // A null detail yields an empty list, which triggers the summary fallback in the card.
    if (detail == null) return emptyList()
    val drafts = mutableListOf<ReportEntryDraft>()

    // Indicators whose severity is not abnormal are skipped entirely.
    detail.indicators.forEach { ind ->
        if (ind.severity.isAbnormal) {
            // A blank range or unit is omitted together with its separator. For example, name
            // "LDL", value 4.1, unit "mmol/L" and range "<3.4" give "LDL" plus the severity
            // displayName, followed by " (4.1 mmol/L，<3.4)". With both the unit and the range
            // blank, the result ends in " (4.1)".
            val rangePart = if (ind.referenceRange.isBlank()) "" else "，${ind.referenceRange}"
            val unitPart = if (ind.unit.isBlank()) "" else " ${ind.unit}"
            // The id is "health." plus the indicator name, so it stays the same across rebuilds of
            // equal details.
            val title = "${ind.name}${ind.severity.displayName} (${ind.value}$unitPart$rangePart)"
            drafts.add(ReportEntryDraft(
                id = "health.${ind.name}",
                category = MemoryCategory.health,
                title = title,
                reason = null
            ))
        }
    }

    // Diet avoidances become a single draft whose title joins every item with "、". The full list
    // is carried as avoidKeywords for later matching.
    if (detail.dietaryAvoid.isNotEmpty()) {
        // Only the first abnormal indicator names the reason. Given indicators A normal, B
        // abnormal and C abnormal, the reason is built from B. If no indicator is abnormal, the
        // reason is null and only the title is shown.
        val firstAbnormal = detail.indicators.firstOrNull { it.severity.isAbnormal }
        drafts.add(ReportEntryDraft(
            id = "allergy.diet",
            category = MemoryCategory.allergy,
            title = "少吃${detail.dietaryAvoid.joinToString("、")}",
            reason = firstAbnormal?.let { "控${it.name}" },
            avoidKeywords = detail.dietaryAvoid
        ))
    }
    // The exercise draft uses the same first-abnormal rule for its reason but sets no
    // avoidKeywords, so it keeps the empty default.
    if (detail.exerciseAvoid.isNotEmpty()) {
        drafts.add(ReportEntryDraft(
            id = "allergy.exercise",
            category = MemoryCategory.allergy,
            title = "避免${detail.exerciseAvoid.joinToString("、")}",
            reason = detail.indicators.firstOrNull { it.severity.isAbnormal }?.let { "${it.name}高时慎做" }
        ))
    }
    // Returns an empty list when no indicator is abnormal and both avoid lists are empty.
    return drafts
}

/** 报告里挑出的一条候选记忆；id 在同一份 detail 内稳定，用于勾选。 */
private data class ReportEntryDraft(
    val id: String,
    val category: MemoryCategory,
    val title: String,
    val reason: String?,
    val avoidKeywords: List<String> = emptyList(),
)
