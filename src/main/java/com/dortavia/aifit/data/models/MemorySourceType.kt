/*
 * Serializable origin of a memory entry; each constant pairs with a user-facing Chinese label.
 */
package com.dortavia.aifit.data.models

import kotlinx.serialization.Serializable

@Serializable
enum class MemorySourceType(val displayName: String) {
    /** 从对话中记下的 */
    conversation("聊天中记住"),
    /** 从用户的选择中归纳的 */
    behavior("观察你的选择"),
    /** 用户亲自添加或编辑的 */
    userEdit("你亲自告诉我"),
    /** 由 AI 归纳生成的 */
    consolidated("AI归纳")
}
