/*
 * Describes one serializable exercise entry where only name and estimatedKcalBurned are required,
 * and an id left out defaults to a new random UUID string.
 */
package com.dortavia.aifit.data.models

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class ExerciseItem(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val muscleGroup: String? = null,
    val sets: Int? = null,
    val reps: Int? = null,
    val weightKg: Double? = null,
    val durationMin: Int? = null,
    val estimatedKcalBurned: Int,
    val emoji: String? = null,
)
