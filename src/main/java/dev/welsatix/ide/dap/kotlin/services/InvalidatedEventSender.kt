/*
 * Keeps invalidated-event arguments and passes them to the adapter's delegate, read at the moment
 * send is called.
 */
package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.InvalidatedEventArguments

internal class InvalidatedEventSender(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: InvalidatedEventArguments,
) {
    suspend fun send() {
        adapter.delegate.sendInvalidated(arguments)
    }
}
