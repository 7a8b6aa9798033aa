package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.BreakpointEventArguments

/**
 * Dispatches [org.eclipse.lsp4j.debug.BreakpointEventArguments] from the adapter to the delegate client.
 */
class BreakpointEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: BreakpointEventArguments,
) {
    suspend fun handle() {
        adapter.delegate.breakpoint(arguments)
    }
}
