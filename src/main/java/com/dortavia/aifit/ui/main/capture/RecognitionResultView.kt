/*
 * Shows a recognition draft for the user to review, edit and confirm. A local copy of the draft's
 * record holds the edits. Each type-specific card gets a callback that replaces that copy. The
 * bottom buttons pass either the current copy or the draft's preferences back to the caller.
 * Report drafts have no bottom bar, so the report card confirms through onConfirmReport and
 * onRetry. The time editor is opened from the food card and writes into the same record state.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType
import com.dortavia.aifit.services.RecognitionService
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import java.util.Date

@Composable
fun RecognitionResultView(
    draft: RecognitionService.Draft,
    dailyCalorieTarget: Int?,
    exerciseHistoryLookup: ((String) -> Pair<Date, ExerciseItem>?)?,
    weightHistoryLookup: ((Int) -> Double?)?,
    onConfirmRecord: (Record) -> Unit,
    onConfirmPreferences: (List<RecognitionService.ExtractedPreference>) -> Unit,
    onConfirmReport: ((List<MemoryEntry>) -> Unit)?,
    onRetry: () -> Unit,
) {
    // Keyed on draft, so a new draft object resets the copy to its record and edits from an
    // earlier recognition are dropped. Within one draft, card edits persist across recompositions.
    var editableRecord by remember(draft) { mutableStateOf(draft.record) }
    // Not keyed, so the flag survives a draft change. Only the food card's callback sets it, and
    // only the editor's dismiss callback clears it.
    var showTimeEditor by remember { mutableStateOf(false) }
    // Derived from the edited copy rather than draft.record. A null record gives false, so the
    // bottom bar still shows.
    val isReport = editableRecord?.type == RecordType.report
    val isPreference = draft.isPreference

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // weight with fill = false lets the scrolling area be shorter than the space left but
        // never taller, which keeps the button row below it on screen.
        Column(
            modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(top = DSSpacing.md),
            verticalArrangement = Arrangement.spacedBy(DSSpacing.lg),
            horizontalAlignment = Alignment.Start,
        ) {
            draft.originalImageUri?.let { uri ->
                AsyncImage(
                    model = uri, contentDescription = null,
                    modifier = Modifier.padding(horizontal = DSSpacing.xxl).fillMaxWidth().height(180.dp).clip(RoundedCornerShape(18.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
            // A preference draft wins over any record. With neither, only the image and spacer
            // appear.
            if (isPreference) { PreferenceRecognitionCard(draft.preferences) }
            else if (editableRecord != null) {
                // A delegated state property can't be smart-cast, so the value is read once into
                // rec.
                val rec = editableRecord!!
                when (rec.type) {
                    RecordType.food -> FoodRecognitionCard(rec, { editableRecord = it }, dailyCalorieTarget, { showTimeEditor = true })
                    RecordType.exercise -> ExerciseRecognitionCard(rec, { editableRecord = it }, exerciseHistoryLookup)
                    RecordType.body -> BodyRecognitionCard(rec, { editableRecord = it }, weightHistoryLookup)
                    // The report card gets the confirm and retry callbacks directly, because the
                    // bottom bar is hidden for reports.
                    RecordType.report -> ReportRecognitionCard(rec, onConfirmReport, onRetry)
                }
            }
            // Leaves trailing room at the end of the scroll content.
            Spacer(modifier = Modifier.height(80.dp))
        }

        if (!isReport) {
            Row(
                modifier = Modifier.fillMaxWidth().background(DSColors.background).padding(horizontal = DSSpacing.xxl).padding(top = DSSpacing.md, bottom = DSSpacing.xxl),
                horizontalArrangement = Arrangement.spacedBy(DSSpacing.md),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(DSRadius.pill))
                        .border(1.5.dp, DSColors.sage.copy(alpha = 0.35f), RoundedCornerShape(DSRadius.pill))
                        .clickable(onClick = onRetry),
                    contentAlignment = Alignment.Center,
                ) { Text("再说一下", color = DSColors.sage, style = DSText.bodyMedium(15.sp)) }
                Box(
                    modifier = Modifier.weight(1f).height(50.dp).clip(RoundedCornerShape(DSRadius.pill)).background(DSColors.sage)
                        .clickable { if (isPreference) onConfirmPreferences(draft.preferences) else editableRecord?.let { onConfirmRecord(it) } },
                    contentAlignment = Alignment.Center,
                ) { Text(if (isPreference) "记住这些" else "就这样记", color = Color.White, style = DSText.bodyMedium(15.sp)) }
            }
        }
    }

    // Composed after the column rather than inside it. It needs a non-null record, so the flag
    // alone does not show the editor.
    if (showTimeEditor && editableRecord != null) {
        RecordTimeEditor(editableRecord!!, { editableRecord = it }, { showTimeEditor = false })
    }
}
