package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ContinuedEventArguments

/**
 * Dispatches [org.eclipse.lsp4j.debug.ContinuedEventArguments] from the adapter to the delegate client.
 */
class ContinuedEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ContinuedEventArguments,
) {
    suspend fun handle() {
        adapter.delegate.continued(arguments)
    }
}
