/*
 * Persists the profile, auth tokens, user id, last-activity time and per-scope records, sample
 * menu and chat history in two SharedPreferences files, with structured values stored as JSON.
 * init must run before any other member because both preference handles are lateinit; the
 * application calls it at startup. Tokens go to an encrypted file when one can be created, and
 * everything else goes to a plain private file. Reads do not throw on bad stored JSON and return
 * null or an empty list instead.
 */
package com.dortavia.aifit.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.LocalProfile
import com.dortavia.aifit.data.models.Record
import com.dortavia.aifit.data.models.SampleMenu
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object LocalStore {
    private const val PREFS_NAME = "fitmeal_prefs"
    private const val SECURE_PREFS_NAME = "fitmeal_secure"
    private const val KEY_PROFILE = "fitmeal.localProfile"
    private const val KEY_TOKEN = "fitmeal.accessToken"
    private const val KEY_REFRESH_TOKEN = "fitmeal.refreshToken"
    private const val KEY_USER_ID = "fitmeal.userId"
    private const val KEY_LAST_ACTIVE = "fitmeal.lastActiveAt"

    /**
     * Both are assigned only by init, so touching any property or method before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var securePrefs: SharedPreferences

    /**
     * These settings let stored JSON with extra fields, nulls where defaults exist, or unknown
     * enum values still decode instead of dropping to the fallbacks below; null fields are omitted
     * when writing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun init(context: Context) {
        // Repeat calls do nothing; only prefs is checked because it is assigned first.
        if (::prefs.isInitialized) return
        // The application context is kept so the singleton does not retain an activity.
        val app = context.applicationContext
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // If the master key or encrypted file cannot be created, a plain private file under a
        // separate name holds the tokens instead; data written to one file is not visible through
        // the other.
        securePrefs = try {
            val masterKey = MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                app, SECURE_PREFS_NAME, masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Throwable) {
            app.getSharedPreferences("fitmeal_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Each scope gets its own key; for example, scope "u42" maps to "fitmeal.records.u42".
     */
    private fun recordsKey(scope: String) = "fitmeal.records.$scope"
    private const val CHAT_MAX_PERSIST = 200

    fun saveProfile(profile: LocalProfile) {
        prefs.edit().putString(KEY_PROFILE, json.encodeToString(LocalProfile.serializer(), profile)).apply()
    }

    fun loadProfile(): LocalProfile? {
        val raw = prefs.getString(KEY_PROFILE, null) ?: return null
        // Corrupt or incompatible JSON yields null, the same as when no profile is saved.
        return runCatching {
            json.decodeFromString(LocalProfile.serializer(), raw)
        }.getOrNull()
    }

    fun clearProfile() {
        prefs.edit().remove(KEY_PROFILE).apply()
    }

    var token: String?
        get() = securePrefs.getString(KEY_TOKEN, null)
        set(value) {
            // Inside this block the bare apply() resolves to Editor.apply, which updates memory at
            // once and writes to disk in the background; null removes the key.
            securePrefs.edit().apply {
                if (value != null) putString(KEY_TOKEN, value) else remove(KEY_TOKEN)
                apply()
            }
        }

    var refreshToken: String?
        get() = securePrefs.getString(KEY_REFRESH_TOKEN, null)
        set(value) {
            securePrefs.edit().apply {
                if (value != null) putString(KEY_REFRESH_TOKEN, value) else remove(KEY_REFRESH_TOKEN)
                apply()
            }
        }

    /**
     * Unlike the tokens, the user id is stored in the plain file.
     */
    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) {
            prefs.edit().apply {
                if (value != null) putString(KEY_USER_ID, value) else remove(KEY_USER_ID)
                apply()
            }
        }

    var lastActiveAt: Long?
        get() {
            // Zero is the default for a missing key, so a stored value of 0 or below also reads as
            // null.
            val v = prefs.getLong(KEY_LAST_ACTIVE, 0L)
            return if (v > 0) v else null
        }
        set(value) {
            prefs.edit().apply {
                if (value != null) putLong(KEY_LAST_ACTIVE, value) else remove(KEY_LAST_ACTIVE)
                apply()
            }
        }

    /**
     * Replaces the whole list for the scope on each call.
     */
    fun saveRecords(records: List<Record>, scope: String) {
        val raw = json.encodeToString(ListSerializer(Record.serializer()), records)
        prefs.edit().putString(recordsKey(scope), raw).apply()
    }

    fun loadRecords(scope: String): List<Record> {
        val raw = prefs.getString(recordsKey(scope), null) ?: return emptyList()
        // Missing and undecodable data both come back as an empty list.
        return runCatching {
            json.decodeFromString(ListSerializer(Record.serializer()), raw)
        }.getOrNull() ?: emptyList()
    }

    fun clearRecords(scope: String) {
        prefs.edit().remove(recordsKey(scope)).apply()
    }

    private fun menuKey(scope: String) = "fitmeal.sampleMenu.$scope"

    fun saveMenu(menu: SampleMenu?, scope: String) {
        val key = menuKey(scope)
        // Passing null behaves the same as clearMenu.
        if (menu == null) {
            prefs.edit().remove(key).apply()
        } else {
            val raw = json.encodeToString(SampleMenu.serializer(), menu)
            prefs.edit().putString(key, raw).apply()
        }
    }

    fun loadMenu(scope: String): SampleMenu? {
        val raw = prefs.getString(menuKey(scope), null) ?: return null
        return runCatching {
            json.decodeFromString(SampleMenu.serializer(), raw)
        }.getOrNull()
    }

    fun clearMenu(scope: String) {
        prefs.edit().remove(menuKey(scope)).apply()
    }

    private fun chatKey(scope: String) = "fitmeal.chatMessages.$scope"

    fun saveChatMessages(messages: List<ChatMessage>, scope: String) {
        // Only the last 200 entries by position are written; with 250 messages, indices 50 to 249
        // are kept.
        val trimmed = messages.takeLast(CHAT_MAX_PERSIST)
        val raw = json.encodeToString(ListSerializer(ChatMessage.serializer()), trimmed)
        prefs.edit().putString(chatKey(scope), raw).apply()
    }

    fun loadChatMessages(scope: String): List<ChatMessage> {
        val raw = prefs.getString(chatKey(scope), null) ?: return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(ChatMessage.serializer()), raw)
        }.getOrNull() ?: emptyList()
    }

    fun clearChatMessages(scope: String) {
        prefs.edit().remove(chatKey(scope)).apply()
    }
}
