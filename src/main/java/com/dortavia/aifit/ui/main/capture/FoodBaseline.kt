/*
 * Stores a food's reference portion with its nutrients and rescales them to per-100g values and a
 * plausible gram range.
 */
package com.dortavia.aifit.ui.main.capture

import kotlin.math.max

data class FoodBaseline(
    val baseAmount: Double,
    val baseKcal: Int,
    val baseProtein: Double,
    val baseCarb: Double,
    val baseFat: Double,
) {
    /** 热量密度：kcal / 100g */
    val densityPer100g: Double get() = if (baseAmount > 0) baseKcal * 100 / baseAmount else 0.0

    // ── 按 100g 标准化 ────────
    val per100gKcal: Int get() = densityPer100g.toInt()
    /**
     * Works for any nutrient field: 30 g fat in 150 g gives 20.0.
     */
    fun per100g(baseField: Double): Double =
        if (baseAmount > 0) baseField * 100.0 / baseAmount else 0.0

    /** 合理克数区间 [baseAmount×0.4, baseAmount×1.6]，下限保底 20g，上限至少比下限多 20g。 */
    val amountRange: ClosedRange<Double> get() {
        val lo = max(20.0, baseAmount * 0.4)
        // For baseAmount 30 the range is 20..48; for 10 it is 20..40.
        val hi = max(lo + 20.0, baseAmount * 1.6)
        return lo..hi
    }
}
