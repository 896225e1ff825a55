/*
 * Three date choices, each carrying its Chinese display title as a string.
 */
package com.dortavia.aifit.ui.main.capture

enum class DateMode(val title: String) {
    TODAY("今天"), YESTERDAY("昨天"), EARLIER("更早")
}
