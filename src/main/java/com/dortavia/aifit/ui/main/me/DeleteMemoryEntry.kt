package com.dortavia.aifit.ui.main.me

import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.ui.AppViewModel

/**
 * Removes the given entry from the app's memory store.
 */
suspend fun deleteMemoryEntry(app: AppViewModel, entry: MemoryEntry) {
    // Deletion is keyed by id alone, so the other fields of entry play no part.
    app.memoryStore.delete(entry.id)
}
