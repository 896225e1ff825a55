/*
 * Runs a five-screen onboarding wizard inside one composable, which keeps every answer in
 * remembered state and passes it to the view model at the end. Each screen gets the current value
 * and writes changes back through callbacks. Back and next callbacks change only `step`, so
 * answers survive moving between screens. Reaching the final step starts a timed effect that
 * submits the collected values.
 */
package com.dortavia.aifit.ui.onboarding

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.dortavia.aifit.data.models.FitnessGoal
import com.dortavia.aifit.ui.AppViewModel

import kotlinx.coroutines.delay

/**
 * Onboarding flow container.
 *
 * Steps: WELCOME → GENDER → BODY → GOAL → LOADING.
 * Each step swaps via AnimatedContent (fade, 350ms).
 *
 * Calls [AppViewModel.completeOnboarding] after the loading screen.
 */
@Composable
fun OnboardingContainer(app: AppViewModel) {
    var step by remember { mutableStateOf(OnboardingStep.WELCOME) }
    var gender by remember { mutableStateOf(UserGender.MALE) }
    var heightCm by remember { mutableIntStateOf(170) }
    // Weight is kept as a whole number of tenths of a kilogram and converted on submit, for
    // example 650 / 10.0 = 65.0 kg.
    var weightDeciKg by remember { mutableIntStateOf(650) } // 65.0 kg
    var goal by remember { mutableStateOf(FitnessGoal.LOSE_FAT) }

    // Keyed on step, so the effect relaunches on every step change but acts only when the step is
    // LOADING.
    LaunchedEffect(step) {
        if (step == OnboardingStep.LOADING) {
            // The values are read after this wait, so they are the final answers at that moment.
            delay(2000)
            app.completeOnboarding(heightCm.toDouble(), weightDeciKg / 10.0, goal)
        }
    }

    // The lambda switches on `current` rather than `step`, so the outgoing screen keeps showing
    // its own content while it fades out.
    AnimatedContent(
        targetState = step,
        transitionSpec = { fadeIn(tween(350)) togetherWith fadeOut(tween(350)) },
        label = "onboardingStep"
    ) { current ->
        when (current) {
            OnboardingStep.WELCOME -> WelcomeScreen(onStart = { step = OnboardingStep.GENDER })
            OnboardingStep.GENDER -> GenderScreen(
                selected = gender,
                onSelect = { gender = it },
                onBack = { step = OnboardingStep.WELCOME },
                onNext = { step = OnboardingStep.BODY },
            )
            OnboardingStep.BODY -> BodyInputScreen(
                heightCm = heightCm,
                weightDeciKg = weightDeciKg,
                onHeightChange = { heightCm = it },
                onWeightChange = { weightDeciKg = it },
                onBack = { step = OnboardingStep.GENDER },
                onNext = { step = OnboardingStep.GOAL },
            )
            OnboardingStep.GOAL -> GoalInputScreen(
                selected = goal,
                onSelect = { goal = it },
                onBack = { step = OnboardingStep.BODY },
                onNext = { step = OnboardingStep.LOADING },
            )
            // This screen has no back or next callbacks, so the user cannot leave it from here.
            OnboardingStep.LOADING -> LoadingScreen()
        }
    }
}
