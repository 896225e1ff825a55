/*
 * Shows one saved record in a bottom sheet, edits a local copy of it, and either writes the copy
 * back or deletes the record. A type-specific recognition card draws the body and reports each
 * change through a callback that replaces the local copy. The food card can also open the time
 * editor, which edits the same copy. Nothing reaches the view model until save or delete, and
 * closing the sheet any other way drops the edits.
 */
package com.dortavia.aifit.ui.main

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.main.capture.BodyRecognitionCard
import com.dortavia.aifit.ui.main.capture.ExerciseRecognitionCard
import com.dortavia.aifit.ui.main.capture.FoodRecognitionCard
import com.dortavia.aifit.ui.main.capture.RecordTimeEditor
import com.dortavia.aifit.ui.main.capture.ReportRecognitionCard
import com.dortavia.aifit.ui.main.capture.makeExerciseHistoryLookup
import com.dortavia.aifit.ui.main.capture.makeWeightHistoryLookup
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 记录详情：展示一条已保存的记录，改完「保存修改」，或「删除」。
 * 饮食 / 运动 / 体重沿用识别结果卡片编辑；体检报告只读。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordDetailSheet(app: AppViewModel, record: Record, onClose: () -> Unit) {
    // Skips the half-open state, so the sheet moves straight between fully expanded and hidden.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Read only for the food card's daily calorie target, which is passed as null when there is no
    // profile.
    val profile by app.localProfile.collectAsStateWithLifecycle()
    // Watched so that both history lookups rebuild whenever the saved records change.
    val records by app.records.collectAsStateWithLifecycle()
    // Edits stay local until saved; keyed on record, so another record starts from its saved state.
    var edited by remember(record) { mutableStateOf(record) }
    // Drives the time editor drawn after the sheet. Only the food card sets it.
    var showTimeEditor by remember { mutableStateOf(false) }
    // The record itself is left out, so its own saved values do not count as history.
    val exerciseLookup = remember(records, record.id) { makeExerciseHistoryLookup(records, excludingId = record.id) }
    val weightLookup = remember(records, record.id) { makeWeightHistoryLookup(records, excludingId = record.id) }
    // Re-formatted only when occurredAt changes. The value is epoch milliseconds shown in the
    // device's default time zone, for example 3 月 5 日 08:30.
    val timeStr = remember(edited.occurredAt) {
        SimpleDateFormat("M 月 d 日 HH:mm", Locale.CHINESE).format(Date(edited.occurredAt))
    }
    // This equality check against the stored record sets both the save button's colour and whether
    // it responds.
    val changed = edited != record

    // Swiping down or tapping outside calls onClose directly, so unsaved edits are dropped.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = sheetState,
        containerColor = DSColors.background,
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Top row — 类型 + 时间 + 关闭.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = DSSpacing.xxl, end = DSSpacing.xxl, bottom = DSSpacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.clip(CircleShape).background(DSColors.sageTint)
                        .padding(horizontal = DSSpacing.md, vertical = 6.dp),
                ) {
                    // Non-food records have no meal type and show their type name.
                    Text(
                        text = "${edited.mealType?.displayName ?: edited.type.displayName} · $timeStr",
                        style = DSText.label(11.sp).copy(letterSpacing = 1.2.sp),
                        color = DSColors.avocado700,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Closes without saving, the same as a swipe down.
                Box(
                    modifier = Modifier.size(30.dp).clip(CircleShape)
                        .background(DSColors.cardSubtle).clickable { onClose() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close, contentDescription = "关闭",
                        modifier = Modifier.size(13.dp),
                        tint = DSColors.textSecondary,
                    )
                }
            }

            // weight(1f, fill = false) keeps the button row below on screen when the card is long.
            Column(
                modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(DSSpacing.lg),
            ) {
                // The card is chosen by the edited copy's type, and every editable card writes
                // back through the same setter.
                when (edited.type) {
                    RecordType.food -> FoodRecognitionCard(edited, { edited = it }, profile?.dailyCalorieTarget, { showTimeEditor = true })
                    RecordType.exercise -> ExerciseRecognitionCard(edited, { edited = it }, exerciseLookup)
                    RecordType.body -> BodyRecognitionCard(edited, { edited = it }, weightLookup)
                    // Without onSaveAsMemory the report card is read-only.
                    RecordType.report -> ReportRecognitionCard(edited)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = DSSpacing.xxl)
                    .padding(top = DSSpacing.md, bottom = DSSpacing.xxl),
                horizontalArrangement = Arrangement.spacedBy(DSSpacing.md),
            ) {
                // Deletes by the stored id at once, with no confirmation, then closes. Local edits
                // are ignored.
                Box(
                    modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(DSRadius.pill))
                        .border(1.5.dp, DSColors.danger.copy(alpha = 0.5f), RoundedCornerShape(DSRadius.pill))
                        .clickable {
                            app.deleteRecord(record.id)
                            onClose()
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("删除", color = DSColors.danger, style = DSText.bodyMedium(15.sp)) }
                // Saving is offered only once something differs from the stored record.
                Box(
                    modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(DSRadius.pill))
                        .background(if (changed) DSColors.sage else DSColors.textDisabled)
                        .clickable(enabled = changed) {
                            // Sends the whole edited copy, not just the changed fields, then
                            // closes the sheet.
                            app.updateRecord(edited)
                            onClose()
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("保存修改", color = Color.White, style = DSText.bodyMedium(15.sp)) }
            }
        }
    }

    // Only the food card opens the time editor; its changes join the other edits until saved.
    if (showTimeEditor) {
        // Its result replaces edited, so the header time and changed update at once. Closing it
        // only hides the editor.
        RecordTimeEditor(edited, { edited = it }, { showTimeEditor = false })
    }
}
