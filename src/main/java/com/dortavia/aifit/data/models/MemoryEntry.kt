/*
 * Holds one serializable memory record, with defaults for id, creation time and evidence count,
 * plus expiry values computed from the current clock on every read.
 */
package com.dortavia.aifit.data.models

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlin.time.Duration.Companion.days

@Serializable
data class MemoryEntry(
    val id: String = UUID.randomUUID().toString(),
    val category: MemoryCategory,
    val content: String,                        // 记忆内容

    /** 用户原话 */
    val sourceText: String? = null,
    /** 来源记录 id（如体检报告记录） */
    val sourceRecordId: String? = null,
    /** 需要回避的关键词 */
    val avoidKeywords: List<String> = emptyList(),

    val createdAt: Long = System.currentTimeMillis(),
    /** null 表示永久生效 */
    val expiresAt: Long? = null,
    /** 原因 */
    val reason: String? = null,
    /** AI 应用此记忆的条件描述 */
    val applyWhen: String? = null,
    /** AI 的置信度 */
    val confidence: Int = 60,
    /** 来源类型 */
    val sourceType: MemorySourceType = MemorySourceType.conversation,
    /** 最后一次被使用的时间 */
    val lastUsedAt: Long? = null,
    /** 证据数 */
    val evidenceCount: Int = 1,
) {
    /**
     * Null when expiresAt is null; otherwise whole days left, rounded down and clamped at 0, so 36
     * hours left gives 1.
     */
    val daysLeft: Int?
        get() = expiresAt?.let {
            val diff = it - System.currentTimeMillis()
            if (diff < 0) 0 else (diff / 1.days.inWholeMilliseconds).toInt()
        }

    /**
     * Entries without expiresAt never expire, and the result can change between reads.
     */
    val isExpired: Boolean
        get() = expiresAt?.let { it < System.currentTimeMillis() } ?: false
}
