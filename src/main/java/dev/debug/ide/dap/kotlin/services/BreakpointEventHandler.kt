package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.BreakpointEventArguments

// Coroutine block that forwards a breakpoint event to the adapter's delegate.
class BreakpointEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: BreakpointEventArguments
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        adapter.delegate.breakpoint(arguments)
    }
}
