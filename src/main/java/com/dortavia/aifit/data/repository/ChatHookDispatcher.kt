package com.dortavia.aifit.data.repository

import android.util.Log
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * 对话事件总线分发器。
 *
 * 持有有序的 hook 列表，[dispatch] 逐个 await（保证 hook 间不互相打断），
 * 单个 hook 抛异常只 log 不影响其它 hook。
 */
class ChatHookDispatcher(val scope: CoroutineScope) {

    private val hooks: MutableList<ChatHook> = mutableListOf()

    /** 注册 hook。后注册的 hook 后被触发。 */
    fun register(hook: ChatHook) {
        // Duplicates are kept, so a hook registered twice runs twice per event; unregister removes
        // only one occurrence.
        hooks += hook
    }

    /** 注销指定 hook。 */
    fun unregister(hook: ChatHook) {
        hooks -= hook
    }

    /**
     * 同步等待每个 hook 处理完事件，单 hook 抛异常 catch + log 不影响其它。
     */
    suspend fun dispatch(event: ChatEvent) {
        // 拷贝一份避免 iteration 期间并发修改
        val snapshot = hooks.toList()
        for (h in snapshot) {
            // A cancellation is passed on, so a cancelled dispatch stops the remaining hooks.
            try {
                h.handle(event, this)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                Log.e(TAG, "Hook ${h::class.simpleName} 处理 $event 失败", t)
            }
        }
    }

    private companion object {
        private const val TAG = "ChatHook"
    }
}
