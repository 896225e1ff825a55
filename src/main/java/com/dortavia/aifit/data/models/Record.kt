package com.dortavia.aifit.data.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** 一条用户记录（饮食 / 运动 / 体态 / 体检）。 */
@Serializable
data class Record(
    val id: String = UUID.randomUUID().toString(),
    val type: RecordType,
    val source: RecordSource,
    val occurredAt: Long,
    val createdAt: Long,
    /* 餐类仅 food 类型需要；其他 null */
    val mealType: MealType? = null,
    /* food 类型填 foodItems；exercise 类型填 exerciseItems */
    val foodItems: List<FoodItem>? = null,
    val exerciseItems: List<ExerciseItem>? = null,
    val bodyReading: BodyReading? = null,
    /* report 类型填 reportSummary */
    val reportSummary: String? = null,
    /* 完整结构化体检结果（report 类型）。 */
    val reportDetail: ReportDetail? = null,
    /* 原始图片 */
    val rawImageURL: String? = null,
    /** 用户原始文字输入。 */
    val rawInputText: String? = null,
    ) {
    /** 实际入账热量：饮食 = +kcal；运动 = -burned（净耗）；体态/体检 = 0。 */
    val totalKcal: Int
        get() = when (type) {
            RecordType.food -> foodItems?.sumOf { it.kcal } ?: 0
            // Burned calories are negated so exercise lowers the net total; two items burning 120
            // and 80 give -200, and null items give 0.
            RecordType.exercise -> -(exerciseItems?.sumOf { it.estimatedKcalBurned } ?: 0)
            RecordType.body, RecordType.report -> 0
        }

    /**
     * Macros read foodItems whatever the type, so null or non-food records give 0.0.
     */
    val totalProtein: Double get() = foodItems.orEmpty().sumOf { it.proteinG }
    val totalCarb: Double get() = foodItems.orEmpty().sumOf { it.carbG }
    val totalFat: Double get() = foodItems.orEmpty().sumOf { it.fatG }

    /**
     * 智能 subtitle：
     * food 1 项 → 名称；2 项 → "A · B"；3+ 项 → "A 等 N 道菜"
     * exercise N 项 → 用 " / " 全连接
     * body → "65.0 kg" / report → 摘要
     */
    val subtitle: String
        get() = when (type) {
            RecordType.food -> {
                val items = foodItems.orEmpty()
                when {
                    items.isEmpty() -> ""
                    items.size == 1 -> items[0].name
                    items.size == 2 -> "${items[0].name} · ${items[1].name}"
                    else -> "${items[0].name} 等 ${items.size} 道菜"
                }
            }
            RecordType.exercise -> exerciseItems.orEmpty().joinToString(" / ") { it.name }
            // The format uses the default locale, so 65 formats as "65.0 kg" but some locales
            // print a comma separator.
            RecordType.body -> bodyReading?.let { "%.1f kg".format(it.weightKg) } ?: ""
            // A null summary falls back to a fixed label, never an empty string.
            RecordType.report -> reportSummary ?: "体检报告"
        }
}
