/*
 * Checks that the splash hides the welcome screen until the Compose clock has moved on 2.5 s,
 * after which the slogan and the 开始 button appear.
 */
package com.dortavia.aifit

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashGivesWayToWelcome() {
        rule.onNodeWithText("AI 越用越懂你").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(2_500)
        rule.onNodeWithText("AI 越用越懂你").assertExists()
        rule.onNodeWithText("开始").assertExists()
    }
}
