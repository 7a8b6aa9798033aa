/*
 * Wraps one delegate terminated call in a suspending send(), and every call reuses the arguments
 * given at construction.
 */
package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.TerminatedEventArguments

// Forwards a "terminated" event to the adapter's delegate client.
internal class TerminatedEventSender(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: TerminatedEventArguments,
) {
    suspend fun send() {
        try {
            adapter.delegate.terminated(arguments)
        } catch (e: IllegalStateException) {
            throw e.passThrough()
        }
    }

    private companion object {
        /**
         * Returns its receiver, so the catch rethrows the original exception unchanged.
         */
        private fun IllegalStateException.passThrough(): IllegalStateException {
            return this
        }
    }
}
