package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ExitedEventArguments

/**
 * Dispatches [org.eclipse.lsp4j.debug.ExitedEventArguments] from the adapter to the delegate client.
 */
class ExitedEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ExitedEventArguments,
) {
    suspend fun handle() {
        adapter.delegate.exited(arguments)
    }
}
