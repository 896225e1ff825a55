/*
 * Keeps an in-memory list of memory entries, exposed as a StateFlow, in step with a swappable
 * MemoryRepository. Each suspend mutator replaces the list and then writes the whole list to the
 * repository on Dispatchers.IO. reload and rebind overwrite the list from storage.
 */
package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.models.MemoryEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// 记忆条目的集中读写中枢：suspend 方法在 IO 上落盘，launchSave 在 scope 中异步写仓库。
class MemoryStore(
    initialRepository: MemoryRepository,
    private val scope: CoroutineScope,
) {
    private var repository: MemoryRepository = initialRepository

    private val _entries = MutableStateFlow<List<MemoryEntry>>(emptyList())
    val entries: StateFlow<List<MemoryEntry>> = _entries.asStateFlow()

    // 未过期的记忆条目
    val activeEntries: List<MemoryEntry>
        get() = _entries.value.filterNot { it.isExpired }

    // 所有未过期记忆条目的禁忌关键词
    val activeAvoidKeywords: List<String>
        get() = activeEntries.flatMap { it.avoidKeywords }.distinct()

    // 从仓库加载最新记忆列表
    suspend fun reload() {
        _entries.value = withContext(Dispatchers.IO) { repository.loadAll() }
    }

    // 切换仓库绑定并立即重新加载
    suspend fun rebind(newRepository: MemoryRepository) {
        repository = newRepository
        reload()
    }

    // 批量追加新记忆（按 id 去重）并落盘
    suspend fun addAll(newEntries: List<MemoryEntry>) {
        // distinctBy keeps the first occurrence, so an existing entry beats a new one with the
        // same id: a cached a(v1) plus a new a(v2) stays a(v1).
        _entries.value = (_entries.value + newEntries).distinctBy { it.id }
        persist()
    }

    // 按 id 替换单条记忆并落盘
    suspend fun update(entry: MemoryEntry) {
        // An id not in the list leaves the list unchanged, yet persist still rewrites storage.
        _entries.value = _entries.value.map { if (it.id == entry.id) entry else it }
        persist()
    }

    // 按 id 删除记忆并落盘
    suspend fun delete(id: String) {
        _entries.value = _entries.value.filterNot { it.id == id }
        persist()
    }

    // 清空本地记忆缓存并清空仓库
    suspend fun clearLocalCache() {
        _entries.value = emptyList()
        // Unlike the other repository calls, clear runs on the caller's dispatcher, not IO.
        repository.clear()
    }

    // fire-and-forget：在 scope 中于 IO 线程把给定条目写入仓库
    fun launchSave(entries: List<MemoryEntry>) {
        scope.launch {
            // Saves the given list rather than the cache, and leaves _entries untouched.
            withContext(Dispatchers.IO) { repository.saveAll(entries) }
        }
    }

    // 把当前缓存落盘
    private suspend fun persist() {
        withContext(Dispatchers.IO) { repository.saveAll(_entries.value) }
    }
}
