/*
 * Hands one stored stopped event to the adapter's delegate through a suspending execute call, and
 * any failure reaches the caller.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.StoppedEventArguments

/** Forwards a stopped event to the adapter's delegate client. */
internal class StoppedEventCall(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: StoppedEventArguments,
) {
    suspend fun execute() {
        try {
            adapter.delegate.stopped(arguments)
        } catch (e: IllegalStateException) {
            throw passThrough(e)
        }
    }

    /**
     * Returns the caught exception itself, so the rethrow keeps its original stack trace.
     */
    private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
