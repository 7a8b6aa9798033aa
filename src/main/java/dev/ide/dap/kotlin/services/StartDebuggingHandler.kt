package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments

/** Handler for client.startDebugging() requests. */
internal class StartDebuggingHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: StartDebuggingRequestArguments,
) {
    /**
     * Executes the start debugging request and delegates to the wrapped client.
     */
    suspend fun run() {
        adapter.delegate.startDebugging(arguments)
    }
}
