/*
 * Turns height, weight and a goal into a daily calorie target and gram targets for protein, carbs
 * and fat, scaling estimated energy need by the goal and splitting it by goal-specific shares.
 */
package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.models.FitnessGoal
import kotlin.math.roundToInt

object NutritionCalculator {
    fun calculate(
        heightCm: Double,
        weightKg: Double,
        goal: FitnessGoal,
    ): Targets {
        // Mifflin-St Jeor form, age assumed to be 30
        val bmr = 10 * weightKg + 6.25 * heightCm - 5 * 30 - 78
        val tdee = bmr * 1.375

        val cal = when (goal) {
            FitnessGoal.LOSE_FAT -> tdee * 0.8
            FitnessGoal.GAIN_MUSCLE -> tdee * 1.1
            FitnessGoal.MAINTAIN -> tdee
        }
        // Each triple sums to 1.0, so the three macros share out all of cal.
        val (pPct, cPct, fPct) = when (goal) {
            FitnessGoal.LOSE_FAT -> Triple(0.35, 0.35, 0.30)
            FitnessGoal.GAIN_MUSCLE -> Triple(0.30, 0.50, 0.20)
            FitnessGoal.MAINTAIN -> Triple(0.25, 0.50, 0.25)
        }
        // Carbs and protein use 4 kcal per gram and fat 9; e.g. 175 cm, 70 kg, LOSE_FAT gives
        // about 1722 kcal and 151 g protein.
        return Targets(
            cal = cal.roundToInt(),
            protein = (cal * pPct / 4).roundToInt(),
            carb = (cal * cPct / 4).roundToInt(),
            fat = (cal * fPct / 9).roundToInt(),
        )
    }

    data class Targets(val cal: Int, val protein: Int, val carb: Int, val fat: Int)
}
