package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope

// Coroutine block that runs the given action against the adapter's delegate.
class DelegateInvoker(
    private val block: suspend SuspendingDebugProtocolClient.() -> Unit,
    private val adapter: DebugProtocolClientAdapter
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block(adapter.delegate)
    }
}
