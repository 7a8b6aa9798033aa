package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments

/** Handler for client.progressUpdate() events. */
internal class ProgressUpdateHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProgressUpdateEventArguments,
) {
    /**
     * Executes the progress update event and delegates to the wrapped client.
     */
    suspend fun run() {
        try {
            adapter.delegate.progressUpdate(arguments)
        } catch (e: IllegalStateException) {
            throw passThrough(e)
        }
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
