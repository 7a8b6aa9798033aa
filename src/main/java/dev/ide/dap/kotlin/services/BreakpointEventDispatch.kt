/*
 * Packages one breakpoint event as a suspend function of a CoroutineScope, so it can be run later
 * against the adapter's delegate.
 */
package dev.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.BreakpointEventArguments

class BreakpointEventDispatch(
    private val adapter: DebugProtocolClientAdapter,
    private val eventArguments: BreakpointEventArguments,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            adapter.delegate.breakpoint(eventArguments)
        } catch (error: IllegalStateException) {
            // Rethrown unchanged, so the caller of invoke sees the delegate's failure.
            throw error
        }
    }
}
