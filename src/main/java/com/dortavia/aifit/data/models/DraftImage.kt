/*
 * Pairs an image Uri with a fresh random id and a creation time in epoch milliseconds.
 */
package com.dortavia.aifit.data.models

import android.net.Uri
import java.util.UUID

data class DraftImage(
    val id: String = UUID.randomUUID().toString(),
    val uri: Uri,
    val createdAt: Long = System.currentTimeMillis()
)
