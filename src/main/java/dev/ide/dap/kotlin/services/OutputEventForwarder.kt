package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.OutputEventArguments

/**
 * Forwards the DAP `output` event to the delegate of the [DebugProtocolClientAdapter].
 */
class OutputEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: OutputEventArguments,
) {
    suspend fun forward() {
        adapter.delegate.output(arguments)
    }
}
