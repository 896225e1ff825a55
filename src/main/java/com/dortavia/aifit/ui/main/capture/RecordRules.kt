/*
 * Pure rules over lists of Record used during capture: snack periods, hour-based quick phrases,
 * spotting a second entry of the same main meal, merging food items, refiling a record as a snack,
 * and history lookups for exercises and weights. Nothing here keeps state. Each function takes the
 * record list and returns a new value or a closure over a filtered copy, so a lookup must be
 * rebuilt after the list changes. All day and hour checks go through calendarOf and isSameDay in
 * the device's default time zone.
 */
package com.dortavia.aifit.ui.main.capture

import com.dortavia.aifit.data.models.ExerciseItem
import com.dortavia.aifit.data.models.MealType
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.RecordType
import java.util.Calendar
import java.util.Date

/**
 * 记录规则：快捷词、同餐去重、合并、加餐时段、历史查询。
 * 日期一律按设备默认时区的自然日比较。
 */

/** 一天里的加餐时段；[hour] 是记到该时段时使用的钟点。 */
enum class SnackSlot(val title: String, val hour: Int) {
    MORNING("上午加餐", 10),
    AFTERNOON("下午加餐", 15),
    NIGHT("夜宵", 21);

    /**
     * For example, 04:30 and 23:00 both give NIGHT, because their hours fall outside both ranges.
     */
    companion object {
        /** 5–11 点算上午，12–17 点算下午，其余算夜宵。 */
        fun of(epochMs: Long): SnackSlot = when (calendarOf(epochMs).get(Calendar.HOUR_OF_DAY)) {
            in 5..11 -> MORNING
            in 12..17 -> AFTERNOON
            else -> NIGHT
        }
    }
}

/** 按当前钟点给出的打字快捷词，与识别服务推断餐次的钟点一致。 */
fun chipsForCurrentHour(): List<String> =
    when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..10 -> listOf("一个鸡蛋一杯牛奶", "两个肉包子", "一碗燕麦粥", "全麦面包配豆浆")
        in 11..14 -> listOf("一碗米饭和番茄炒蛋", "一碗牛肉面", "鸡胸肉沙拉", "黄焖鸡米饭")
        in 17..21 -> listOf("一碗米饭和清炒西兰花", "清蒸鱼配杂粮饭", "一份水饺", "番茄牛腩配米饭")
        else -> listOf("一个苹果", "一杯无糖酸奶", "一小把坚果", "一根香蕉")
    }

/** 同一天、同一正餐已记过的饮食记录（取最近的一条）；加餐可以有多次，不算重复；没有则为 null。 */
fun findSameMealDuplicate(records: List<Record>, record: Record): Record? {
    if (record.type != RecordType.food || record.mealType == null || record.mealType == MealType.SNACK) return null
    return records
        .filter {
            // The id check stops a record already in the list from matching itself. Among several
            // matches, the latest occurredAt wins.
            it.id != record.id && it.type == RecordType.food && it.mealType == record.mealType &&
                isSameDay(it.occurredAt, record.occurredAt)
        }
        .maxByOrNull { it.occurredAt }
}

/** 把 incoming 的食物追加进 existing；保留 existing 的 id、时间与餐次。 */
fun mergeIntoExisting(existing: Record, incoming: Record): Record =
    existing.copy(foodItems = existing.foodItems.orEmpty() + incoming.foodItems.orEmpty())

/** epochMs 当天已记的加餐。 */
fun sameDaySnacks(records: List<Record>, epochMs: Long): List<Record> =
    records.filter {
        it.type == RecordType.food && it.mealType == MealType.SNACK && isSameDay(it.occurredAt, epochMs)
    }

/**
 * 把这条记录改记为 [slot] 时段的加餐；时间已在该时段内则不动，否则改到当天该时段的钟点。
 * 当天该时段已有加餐时并入那一条：second 即被并入的原记录，由调用方删除后再追加 first。
 */
fun Record.addAsSnack(slot: SnackSlot, sameDay: List<Record>): Pair<Record, Record?> {
    // A snack is merged into only when its own time falls in the same slot. A 10:00 snack and a
    // record filed as MORNING become one record.
    val existing = sameDay.firstOrNull { it.id != id && SnackSlot.of(it.occurredAt) == slot }
    // The merge keeps the existing snack's id, time and SNACK type, so this record's own time is
    // dropped.
    if (existing != null) return mergeIntoExisting(existing, this) to existing
    if (SnackSlot.of(occurredAt) == slot) return copy(mealType = MealType.SNACK) to null
    // The record moves to the slot's hour on its own day, with smaller fields zeroed. For example,
    // 13:20 filed as NIGHT becomes 21:00:00.000 the same day.
    val at = calendarOf(occurredAt).apply {
        set(Calendar.HOUR_OF_DAY, slot.hour)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    return copy(mealType = MealType.SNACK, occurredAt = at) to null
}

/** 动作名 → 上一次做这个动作的时间与那次的数据；[excludingId] 的记录不计。 */
fun makeExerciseHistoryLookup(records: List<Record>, excludingId: String?): (String) -> Pair<Date, ExerciseItem>? {
    // The list is sorted newest first once, so each lookup returns the most recent record holding
    // an item with exactly that name.
    val history = records
        .filter { it.type == RecordType.exercise && it.id != excludingId }
        .sortedByDescending { it.occurredAt }
    return { name ->
        history.firstNotNullOfOrNull { rec ->
            rec.exerciseItems.orEmpty().firstOrNull { it.name == name }?.let { Date(rec.occurredAt) to it }
        }
    }
}

/** daysAgo 天前那一天最后一次记录的体重（1 = 昨天）；那天没记则为 null。 */
fun makeWeightHistoryLookup(records: List<Record>, excludingId: String?): (Int) -> Double? {
    val bodies = records.filter { it.type == RecordType.body && it.bodyReading != null && it.id != excludingId }
    // The target day is computed from the current time on every call, not when the lookup was
    // built. 0 means today.
    return { daysAgo ->
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -daysAgo) }.timeInMillis
        bodies.filter { isSameDay(it.occurredAt, day) }.maxByOrNull { it.occurredAt }?.bodyReading?.weightKg
    }
}

private fun calendarOf(epochMs: Long): Calendar = Calendar.getInstance().apply { timeInMillis = epochMs }

/**
 * Two instants are the same day when both year and day of year match in the default zone.
 */
private fun isSameDay(a: Long, b: Long): Boolean {
    val ca = calendarOf(a)
    val cb = calendarOf(b)
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}
