/*
 * Four input modes; unlike RecordSource, not serializable and lacking manual.
 */
package com.dortavia.aifit.data.models

enum class RecordInputMode {
    photo, album, text, voice
}
