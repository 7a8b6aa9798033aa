/*
 * Hands one stored progress-update event to the adapter's delegate through a suspending execute
 * call, and any failure reaches the caller.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments

/** Forwards a progress update event to the adapter's delegate client. */
internal class ProgressUpdateCall(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProgressUpdateEventArguments,
) {
    suspend fun execute() {
        try {
            adapter.delegate.progressUpdate(arguments)
        } catch (e: IllegalStateException) {
            // passThrough returns the same instance, so callers see the delegate's own
            // IllegalStateException unchanged.
            throw passThrough(e)
        }
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException = e
}
