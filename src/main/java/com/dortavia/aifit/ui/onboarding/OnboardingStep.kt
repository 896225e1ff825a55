/*
 * Names the onboarding stages, declared in order from welcome through to loading.
 */
package com.dortavia.aifit.ui.onboarding

enum class OnboardingStep {
    WELCOME,
    GENDER,
    BODY,
    GOAL,
    LOADING
}
