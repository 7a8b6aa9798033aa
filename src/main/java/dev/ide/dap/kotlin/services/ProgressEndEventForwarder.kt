package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProgressEndEventArguments

/**
 * Forwards the DAP `progressEnd` event to the delegate of the [DebugProtocolClientAdapter].
 */
class ProgressEndEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProgressEndEventArguments,
) {
    suspend fun forward() {
        adapter.delegate.progressEnd(arguments)
    }
}
