/*
 * Fixes the three bottom tabs and their order, each with its bar label.
 */
package com.dortavia.aifit.ui

/** 底部 tab；title 为底栏标签。 */
enum class MainTab(val title: String) {
    TODAY("今日"),
    AI_CHAT("AI 教练"),
    ME("我的"),
}
