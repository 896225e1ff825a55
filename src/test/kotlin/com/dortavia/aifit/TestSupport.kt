/*
 * Helpers shared by the Compose tests. They fetch the AppViewModel, skip the splash and onboarding
 * through it, sign in via FakeBackend, and wait while running the main looper so work resumed on
 * the main dispatcher can finish.
 */
package com.dortavia.aifit

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.data.network.ApiClient
import com.dortavia.aifit.ui.AppViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Matches the type that createAndroidComposeRule<MainActivity>() returns, so these extensions
 * apply to each test's rule.
 */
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
    // runOnIdle runs both calls on the main thread. The waitForIdle after it lets the main tabs
    // compose before tests click them.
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
    // Reading the lazy property starts FakeBackend if no test has done so yet.
    backend
    if (member) backend.grantMembership(phone)
    val login = runBlocking {
        // The code comes back in sendCode's answer as devCode, so login can use it directly.
        val code = ApiClient.sendCode(phone).devCode!!
        ApiClient.login(phone, code)
    }
    val app = app
    // saveLogin is a view-model call, so it runs on the main thread.
    runOnIdle { app.saveLogin(login.accessToken, login.refreshToken, login.user.id) }
    // The scope switch ends (memories rebound) with the menu made for an onboarded user.
    waitOnMain { (app.localProfile.value == null || app.sampleMenu.value != null) && (!member || app.isMember) }
}

/**
 * waitUntil that also runs the main looper's queue. Under Robolectric the test thread is the main
 * thread, so work that resumes on Dispatchers.Main (viewModelScope after a network call) runs only here.
 */
fun AppRule.waitOnMain(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
