package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProgressStartEventArguments

/** Handler for client.progressStart() events. */
internal class ProgressStartHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProgressStartEventArguments,
) {
    /**
     * Executes the progress start event and delegates to the wrapped client.
     */
    suspend fun run() {
        try {
            adapter.delegate.progressStart(arguments)
        } catch (e: IllegalStateException) {
            throw passThrough(e)
        }
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
