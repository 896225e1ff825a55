/*
 * Holds one coach chat as a StateFlow of messages. The list is loaded from LocalStore for the
 * current scope at construction and again on reloadForScope. Every change swaps in a new list and
 * then calls persist, which saves a snapshot on a single-threaded IO dispatcher. sendUser appends
 * the message first and then dispatches UserMessageSubmitted, with isThinking raised for the
 * length of that dispatch. A streamed reply is added with appendAssistantPlaceholder and then
 * filled in through repeated updateMessageText calls with the same id.
 */
package com.dortavia.aifit.data.repository

import com.dortavia.aifit.data.local.LocalStore
import com.dortavia.aifit.data.models.ChatMessage
import com.dortavia.aifit.data.models.ChatRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 单个 AI 教练会话：管理消息流 + 渠道层 [ChatHookDispatcher]。
 *
 * 在 `sendUser()` 中派发 `UserMessageSubmitted` 事件，派发期间 [isThinking] 为 true。
 */
class ChatSession(
    private val memoryStore: MemoryStore,
    val scope: CoroutineScope,
    private var currentScope: () -> String,
) {

    /**
     * Changes always assign a new list and never mutate the old one, so collectors of messages see
     * each change as a distinct value.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _isThinking = MutableStateFlow(false)
    val isThinking: StateFlow<Boolean> = _isThinking.asStateFlow()

    /** Saves run one at a time in call order, so an older snapshot never lands after a newer one. */
    private val saveDispatcher = Dispatchers.IO.limitedParallelism(1)

    /** 渠道层 dispatcher。 */
    val dispatcher: ChatHookDispatcher = ChatHookDispatcher(scope)

    init {
        // Loads synchronously on the constructing thread, reading currentScope once at this point.
        _messages.value = LocalStore.loadChatMessages(currentScope())
    }

    /** 用户发出一条消息（会触发 UserMessageSubmitted hook）。 */
    fun sendUser(text: String, imageBase64: String? = null) {
        val msg = ChatMessage(role = ChatRole.user, text = text, imageBase64 = imageBase64)
        appendMessage(msg)
        // The message is already appended and persisted before the hook runs, so handlers can see
        // it in messages.
        scope.launch {
            _isThinking.value = true
            try {
                dispatcher.dispatch(ChatEvent.UserMessageSubmitted(msg))
            } finally {
                _isThinking.value = false
            }
        }
    }

    /** 追加一条 assistant 文本消息并返回它。 */
    fun appendAssistant(text: String): ChatMessage {
        val msg = ChatMessage(role = ChatRole.assistant, text = text)
        appendMessage(msg)
        return msg
    }

    /** 直接 append 一个 assistant 占位消息（随后可由 [updateMessageText] 填充）。 */
    fun appendAssistantPlaceholder(message: ChatMessage) {
        appendMessage(message)
    }

    /** 流式增量替换某条消息文本，不触发 hook，轻量替换后直接持久化。 */
    fun updateMessageText(id: String, newText: String) {
        // Replaces the text of every message with a matching id. An unknown id leaves the content
        // unchanged, but the list is still saved.
        _messages.value = _messages.value.map {
            if (it.id == id) it.copy(text = newText) else it
        }
        // Each streamed increment triggers a full-list save.
        persist()
    }

    /** scope 切换时重新从磁盘加载消息列表。 */
    fun reloadForScope() {
        // Only swaps the in-memory list and writes nothing back.
        _messages.value = LocalStore.loadChatMessages(currentScope())
    }

    /** 清空对话。 */
    fun reset() {
        _messages.value = emptyList()
        persist()
    }

    /** 目前不注册任何 hook。 */
    fun registerDefaultHooks() {
    }

    private fun appendMessage(msg: ChatMessage) {
        _messages.value = _messages.value + msg
        persist()
    }

    private fun persist() {
        // The list and scope are captured now. If the scope switches before the launched save
        // runs, the data is still written under the scope it belonged to.
        val snapshot = _messages.value
        val scopeStr = currentScope()
        scope.launch {
            withContext(saveDispatcher) {
                LocalStore.saveChatMessages(snapshot, scopeStr)
            }
        }
    }
}
