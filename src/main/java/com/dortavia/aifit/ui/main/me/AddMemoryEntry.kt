package com.dortavia.aifit.ui.main.me

import androidx.compose.runtime.MutableState

import com.dortavia.aifit.data.models.MemoryCategory
import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.data.models.MemorySourceType
import com.dortavia.aifit.ui.AppViewModel

/**
 * Stores the typed text as a user-edited entry in the selected category, then clears the input.
 */
suspend fun addMemoryEntry(
    app: AppViewModel,
    selectedCat: MutableState<MemoryCategory>,
    newText: MutableState<String>
) {
    // addAll takes a list, so the single entry is wrapped in one. Surrounding whitespace is
    // trimmed before storing.
    app.memoryStore.addAll(listOf(MemoryEntry(
        category = selectedCat.value,
        content = newText.value.trim(),
        confidence = 100,
        sourceType = MemorySourceType.userEdit
    )))
    // Cleared only after addAll returns, so if it throws, the typed text stays in place.
    newText.value = ""
}
