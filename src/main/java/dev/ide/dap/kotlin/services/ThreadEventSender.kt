/*
 * Wraps one delegate thread call in a suspending send(); each call passes the same constructor
 * arguments.
 */
package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ThreadEventArguments

// Forwards a "thread" event to the adapter's delegate client.
internal class ThreadEventSender(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ThreadEventArguments,
) {
    suspend fun send() {
        try {
            adapter.delegate.thread(arguments)
        } catch (e: IllegalStateException) {
            // An IllegalStateException from the delegate propagates as the same instance, since
            // passThrough returns its receiver.
            throw e.passThrough()
        }
    }

    private companion object {
        private fun IllegalStateException.passThrough(): IllegalStateException {
            return this
        }
    }
}
