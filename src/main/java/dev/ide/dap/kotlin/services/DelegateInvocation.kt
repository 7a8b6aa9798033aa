/*
 * Turns any suspend handler into a suspend function of a CoroutineScope; invoking it runs the
 * handler on the adapter's delegate.
 */
package dev.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope

class DelegateInvocation(
    private val handler: suspend (SuspendingDebugProtocolClient) -> Unit,
    private val adapter: DebugProtocolClientAdapter,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The delegate is read at call time, not at construction.
            handler(adapter.delegate)
        } catch (error: IllegalStateException) {
            throw error
        }
    }
}
