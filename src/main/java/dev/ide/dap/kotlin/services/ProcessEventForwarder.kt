package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProcessEventArguments

/**
 * Forwards the DAP `process` event to the delegate of the [DebugProtocolClientAdapter].
 */
class ProcessEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProcessEventArguments,
) {
    suspend fun forward() {
        adapter.delegate.process(arguments)
    }
}
