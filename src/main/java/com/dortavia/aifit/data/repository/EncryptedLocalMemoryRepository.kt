/*
 * Stores the whole MemoryEntry list as one JSON string under a single key in a per-scope
 * preferences file. The file is opened lazily on first use. It is normally an
 * EncryptedSharedPreferences file protected by an AES-256-GCM MasterKey. If creating it throws, a
 * plain private file with a "_fallback" name is used instead. Every operation switches to
 * Dispatchers.IO. saveAll overwrites the stored list and clear removes the key.
 */
package com.dortavia.aifit.data.repository

import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dortavia.aifit.FitMealApplication
import com.dortavia.aifit.data.models.MemoryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * EncryptedLocalMemoryRepository — 使用 Android Jetpack Security (EncryptedSharedPreferences)。
 *
 * - 对写入的记忆项进行加密持久化，确保本地落盘安全。
 * - 采用 MasterKey + EncryptedSharedPreferences，若环境不支持则退回到普通 SharedPreferences（防止崩溃）。
 * - 所有操作均在 IO 线程执行。
 */
class EncryptedLocalMemoryRepository(scope: String) : MemoryRepository {
    /**
     * Scope "u1" gives file "fitmeal_memory_u1", so each scope keeps separate entries.
     */
    private val prefsName = "fitmeal_memory_$scope"
    private val key = "fitmeal.memory.entries"
    /**
     * ignoreUnknownKeys and coerceInputValues let stored JSON with extra or mismatched fields
     * still decode, and encodeDefaults writes default-valued fields too.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false; encodeDefaults = true }

    private val prefs: SharedPreferences by lazy {
        val ctx = FitMealApplication.instance
        try {
            // 创建或获取 MasterKey（AES-256-GCM）
            val masterKey = MasterKey.Builder(ctx)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                ctx,
                prefsName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Throwable) {
            // 万一封装失败（例如极少数环境），退回到普通 SharedPreferences，避免应用崩溃
            ctx.getSharedPreferences(prefsName + "_fallback", android.content.Context.MODE_PRIVATE)
        }
    }

    override suspend fun loadAll(): List<MemoryEntry> = withContext(Dispatchers.IO) {
        // A missing key, such as after clear or before the first save, yields an empty list.
        val raw = prefs.getString(key, null) ?: return@withContext emptyList()
        try {
            json.decodeFromString(ListSerializer(MemoryEntry.serializer()), raw)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    override suspend fun saveAll(entries: List<MemoryEntry>) {
        withContext(Dispatchers.IO) {
            val raw = json.encodeToString(ListSerializer(MemoryEntry.serializer()), entries)
            // apply updates the in-memory preferences immediately and writes to disk
            // asynchronously.
            prefs.edit().putString(key, raw).apply()
        }
    }

    override suspend fun clear() {
        withContext(Dispatchers.IO) {
            prefs.edit().remove(key).apply()
        }
    }
}
