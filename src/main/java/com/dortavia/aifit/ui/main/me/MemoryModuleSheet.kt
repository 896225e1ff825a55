/*
 * Shows one group of memory categories from the app's memory store in a full-height bottom sheet,
 * where the user can remove entries or add a new one. Entries are collected from app.memoryStore
 * as lifecycle-aware state and filtered to the module's categories, dropping expired ones. Each
 * filtered entry becomes an EntryRow, and its delete tap launches deleteMemoryEntry on the sheet's
 * coroutine scope. The draft text and chosen category live in remembered MutableState holders. The
 * add button passes the holders themselves to addMemoryEntry, so that call both reads and resets
 * the draft.
 */
package com.dortavia.aifit.ui.main.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.ui.AppViewModel
import com.dortavia.aifit.ui.theme.DSColors
import com.dortavia.aifit.ui.theme.DSRadius
import com.dortavia.aifit.ui.theme.DSSpacing
import com.dortavia.aifit.ui.theme.DSText
import kotlinx.coroutines.launch

/**
 * Bottom sheet for a "module" of memory entries: shows existing entries
 * with a small × to delete, plus an input field and an add button at the
 * bottom for new ones (with a category picker when the module has several).
 */
@Composable
fun MemoryModuleSheet(
    app: AppViewModel,
    module: List<MemoryCategory>,
    title: String,
    emptyHint: String,
    onDismiss: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The entries are collected with collectAsStateWithLifecycle, so any change in the store
    // recomposes the sheet. Collection pauses while the lifecycle is below STARTED.
    val entries by app.memoryStore.entries.collectAsStateWithLifecycle()
    // This runs again on every recomposition. It keeps the store's order and drops entries that
    // are expired or belong to another module, so a list changed elsewhere shows up here at once.
    val moduleEntries = entries.filter { it.category in module && !it.isExpired }

    // The state objects are kept alongside the delegated vars because addMemoryEntry needs the
    // holders, not snapshots of their values.
    val pendingTextState = remember { mutableStateOf("") }
    var pendingText by pendingTextState
    // module must not be empty, because first() throws on an empty list. remember has no key, so
    // the initial category is fixed at first composition.
    val pendingCategoryState = remember { mutableStateOf(module.first()) }
    var pendingCategory by pendingCategoryState

    // Dismissal is left entirely to the caller through onDismiss. The sheet never hides itself.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = DSColors.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DSSpacing.xxl)
                .padding(bottom = DSSpacing.xxl),
            verticalArrangement = Arrangement.spacedBy(DSSpacing.md)
        ) {
            Text(title, style = DSText.heading(24.sp), color = DSColors.textPrimary)
            Text(
                "轻点 × 删除，输入新内容回车添加",
                style = DSText.body(12.sp),
                color = DSColors.textSecondary
            )

            // Existing entries
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // With no matching entries, emptyHint is shown inline as an example instead of a
                // list.
                if (moduleEntries.isEmpty()) {
                    Text(
                        "还没有，例如：$emptyHint",
                        style = DSText.body(13.sp),
                        color = DSColors.textMuted,
                        modifier = Modifier.padding(vertical = DSSpacing.md)
                    )
                } else {
                    // Each lambda captures its own entry, so tapping × on a row launches
                    // deleteMemoryEntry for exactly that entry.
                    moduleEntries.forEach { entry ->
                        EntryRow(
                            entry = entry,
                            onDelete = { scope.launch { deleteMemoryEntry(app, entry) } }
                        )
                    }
                }
            }

            // Category picker (only when module has >1 category)
            if (module.size > 1) {
                // A chip is drawn for every category in the module. Tapping a chip only updates
                // pendingCategory. When the module has one category, no picker appears and the
                // draft keeps module.first().
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    module.forEach { cat ->
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(
                                    if (cat == pendingCategory) DSColors.avocado700
                                    else DSColors.cardSubtle
                                )
                                .clickable { pendingCategory = cat }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        ) {
                            // The selected chip swaps colours: the text uses the card background
                            // colour over the avocado fill, so it stays readable against the dark
                            // chip.
                            Text(
                                cat.displayName,
                                style = DSText.caption(12.sp),
                                color = if (cat == pendingCategory) DSColors.cardBackground
                                else DSColors.textPrimary
                            )
                        }
                    }
                }
            }

            // Add row
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DSRadius.lg))
                    .background(DSColors.cardSubtle)
                    .padding(DSSpacing.md)
            ) {
                // The placeholder sits under the text field in the same Box and shows only while
                // the text is literally empty. A draft of just spaces hides it.
                if (pendingText.isEmpty()) {
                    Text(
                        "例：$emptyHint",
                        style = DSText.body(14.sp),
                        color = DSColors.textMuted
                    )
                }
                // BasicTextField has no built-in decoration, so the rounded background and the
                // hint come from the surrounding Box.
                BasicTextField(
                    value = pendingText,
                    onValueChange = { pendingText = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = DSColors.textPrimary,
                        fontSize = 14.sp
                    )
                )
            }
            // isNotBlank is stricter than the placeholder check. For example, "  " hides the hint
            // but leaves the button grey and disabled, so a whitespace-only entry can't be
            // submitted.
            val canCommit = pendingText.isNotBlank()
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(DSRadius.pill))
                    .background(if (canCommit) DSColors.avocado700 else DSColors.textDisabled)
                    .clickable(enabled = canCommit) {
                        // The holders go in, so addMemoryEntry reads them and clears the text. The
                        // coroutine runs in the sheet's scope and is cancelled if the sheet leaves
                        // composition.
                        scope.launch { addMemoryEntry(app, pendingCategoryState, pendingTextState) }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The label always uses the card background colour, on both the active and the
                // disabled fill.
                Text("添加", style = DSText.bodyMedium(14.sp), color = DSColors.cardBackground)
            }
        }
    }
}

/**
 * Draws one memory entry as a card: its category tag, its content, and, when the entry is not
 * fully certain, its source and confidence. A close icon on the right calls onDelete, which the
 * caller sets up to launch the removal.
 */
@Composable
private fun EntryRow(entry: MemoryEntry, onDelete: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DSRadius.md))
            .background(DSColors.cardBackground)
            .padding(DSSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) lets the text column take the width left over, which keeps the icon pinned to
        // the right edge even when the content wraps.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "[${entry.category.displayName}]",
                style = DSText.label(10.sp),
                color = DSColors.avocado700
            )
            Text(entry.content, style = DSText.body(14.sp), color = DSColors.textPrimary)
            // The provenance line appears only below 100. For example, confidence 80 shows "source
            // · 80%", while 100 shows nothing.
            if (entry.confidence < 100) {
                Text(
                    "${entry.sourceType.displayName} · ${entry.confidence}%",
                    style = DSText.caption(11.sp),
                    color = DSColors.textMuted
                )
            }
        }
        // The click target is only the 18dp icon, not the whole row, so taps on the text do
        // nothing.
        Icon(
            Icons.Filled.Close,
            contentDescription = "删除",
            tint = DSColors.textMuted,
            modifier = Modifier.size(18.dp).clickable(onClick = onDelete)
        )
    }
}
