/*
 * Stores a batch of memory entries, then runs the caller's dismissal. It must be called from a
 * coroutine.
 */
package com.dortavia.aifit.ui.main

import com.dortavia.aifit.data.models.MemoryEntry
import com.dortavia.aifit.ui.AppViewModel

/**
 * onDismiss runs only after addAll returns; if addAll throws, dismissal is skipped.
 */
internal suspend fun saveAndDismiss(app: AppViewModel, entries: List<MemoryEntry>, onDismiss: () -> Unit) {
    app.memoryStore.addAll(entries)
    onDismiss()
}
