package com.dortavia.aifit.ui.main

/**
 * File-private, so only code in this file can name these edit targets.
 */
private enum class EditField { HEIGHT, WEIGHT, GOAL }
