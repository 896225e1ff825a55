/*
 * Summarizes a user's records into the five most frequent food and exercise names, the last ten
 * weight readings, and a factor comparing recent daily intake with the profile's calorie target;
 * each part is derived independently from the same list.
 */
package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType

data class UserInsights(
    val topFoods: List<String> = emptyList(),
    val topExercises: List<String> = emptyList(),
    val weightTrend: List<Pair<Long, Double>> = emptyList(),
    val bmrCalibration: Double = 1.0,
) {
    companion object {
        fun computeFrom(records: List<Record>, profile: LocalProfile?): UserInsights {
            // Counts every food item by name across records, so one meal logging a food twice
            // counts twice.
            val topFoods = records.filter { it.type == RecordType.food }
                .flatMap { it.foodItems ?: emptyList() }
                .groupingBy { it.name }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .take(5)
                .map { it.key }

            val topExercises = records.filter { it.type == RecordType.exercise }
                .flatMap { it.exerciseItems ?: emptyList() }
                .groupingBy { it.name }
                .eachCount()
                .entries
                .sortedByDescending { it.value }
                .take(5)
                .map { it.key }

            // Sorting before takeLast keeps the ten latest readings, oldest first; the null filter
            // is what makes the !! below hold.
            val weightTrend = records.filter { it.type == RecordType.body && it.bodyReading != null }
                .sortedBy { it.occurredAt }
                .takeLast(10)
                .map { it.occurredAt to it.bodyReading!!.weightKg }

            // 简单 BMR 校准: 实际摄入 / 目标
            val bmrCalibration = computeBmrCalibration(records, profile)

            return UserInsights(
                topFoods = topFoods,
                topExercises = topExercises,
                weightTrend = weightTrend,
                bmrCalibration = bmrCalibration,
            )
        }

        private fun computeBmrCalibration(records: List<Record>, profile: LocalProfile?): Double {
            if (profile == null) return 1.0
            val thirtyDaysAgo = System.currentTimeMillis() - 30L * 24 * 3600_000
            val recentFood = records.filter {
                it.type == RecordType.food && it.occurredAt > thirtyDaysAgo
            }
            // Fewer than ten food records in thirty days leave the factor at 1.0.
            if (recentFood.size < 10) return 1.0
            // Divides by 30 whatever the number of days logged: 45000 kcal gives 1500 a day, 0.75
            // of a 2000 target, and results clamp to 0.7–1.3.
            val avgK = recentFood.sumOf { it.totalKcal }.toDouble() / 30.0
            val target = profile.dailyCalorieTarget.coerceAtLeast(1)
            return (avgK / target).coerceIn(0.7, 1.3)
        }
    }
}
