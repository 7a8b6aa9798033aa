package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.StoppedEventArguments

/** Handler for client.stopped() events. */
internal class StoppedEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: StoppedEventArguments,
) {
    /**
     * Executes the stopped event and delegates to the wrapped client.
     */
    suspend fun run() {
        try {
            adapter.delegate.stopped(arguments)
        } catch (e: IllegalStateException) {
            throw passThrough(e)
        }
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
