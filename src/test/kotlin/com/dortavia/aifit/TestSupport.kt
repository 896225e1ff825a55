package com.dortavia.aifit

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.ui.AppViewModel
import kotlinx.coroutines.runBlocking

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The AppViewModel that MainActivity made. */
val AppRule.app: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

/** Past the splash, and onboarded through the app's own completeOnboarding: the main tabs show. */
fun AppRule.startOnboarded(
    heightCm: Double = 170.0,
    weightKg: Double = 65.0,
    goal: FitnessGoal = FitnessGoal.LOSE_FAT,
): AppViewModel {
    val app = app
    runOnIdle {
        app.completeSplash()
        app.completeOnboarding(heightCm, weightKg, goal)
    }
    waitForIdle()
    return app
}

/**
 * Signs [phone] in at the backend stand-in (send code, log in) and hands the session to the app as
 * the login sheet does. [member] makes the user a member first: a test's own call.
 */
fun AppRule.loginAs(phone: String, member: Boolean = false) {
    if (member) backend.grantMembership(phone)
    val login = runBlocking {
        val code = ApiClient.sendCode(phone).devCode!!
        ApiClient.login(phone, code)
    }
    runOnIdle { app.saveLogin(login.accessToken, login.refreshToken, login.user.id) }
    waitUntil(10_000) { !member || app.isMember }
}
