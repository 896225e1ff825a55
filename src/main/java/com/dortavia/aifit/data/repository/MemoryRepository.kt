/*
 * Storage-agnostic contract for memory entries, always loaded and saved as a whole list.
 */
package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.models.MemoryEntry

/**
 * 记忆仓库接口：不绑定具体存储实现。
 */
interface MemoryRepository {
    suspend fun loadAll(): List<MemoryEntry>
    suspend fun saveAll(entries: List<MemoryEntry>)
    suspend fun clear()
}
