package com.dortavia.aifit.ui.main

/**
 * The Me tab names these edit targets to pick which profile sheet is open.
 */
enum class EditField { HEIGHT, WEIGHT, GOAL }
