/*
 * Holds invalidated-event arguments and passes them to the adapter's delegate when invoked.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.InvalidatedEventArguments

internal class InvalidatedEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: InvalidatedEventArguments
) {
    suspend fun invoke() {
        // The delegate is looked up on each call, not captured at construction.
        adapter.delegate.invalidated(arguments)
    }
}
