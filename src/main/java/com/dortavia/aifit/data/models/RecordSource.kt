/*
 * Serializable record origin: the four input modes plus manual.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class RecordSource {
    photo, voice, text, album, manual
}
