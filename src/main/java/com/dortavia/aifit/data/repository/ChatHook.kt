package com.dortavia.aifit.data.repository

/**
 * 对话事件钩子。每个 hook 按需响应 [ChatEvent] 的某一种或多种。
 *
 * 拦截器式：hook 可在 [handle] 内调仓库、发事件、做异步工作。
 * 推荐用法：在 [handle] 内 `when (event) { is X -> ...; else -> Unit }`
 * 仅处理自己关心的子类型，其它 no-op。
 *
 * 按注册顺序触发。
 */
interface ChatHook {
    /**
     * 处理一个事件。throw 异常不影响其它 hook（[ChatHookDispatcher] 会 catch 单个 hook）。
     *
     * 推荐用 [dispatcher] 继续发派生事件，**不要在 hook 内部直接调同一个 dispatcher 的 dispatch**
     * （虽然技术上可行，但容易形成循环）。
     */
    suspend fun handle(event: ChatEvent, dispatcher: ChatHookDispatcher)
}
