/*
 * Two-value enum for the gender a user can pick.
 */
package com.dortavia.aifit.ui.onboarding

enum class UserGender { MALE, FEMALE }
