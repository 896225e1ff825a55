/*
 * Wire shape of one exercise entry for kotlinx.serialization; only name and estimatedKcalBurned
 * are required, the rest default to null.
 */
package com.dortavia.aifit.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseItemWire(
    val name: String,
    val muscleGroup: String? = null,
    val sets: Int? = null,
    val reps: Int? = null,
    val weightKg: Double? = null,
    val durationMin: Int? = null,
    val estimatedKcalBurned: Int,
    val emoji: String? = null,
)
