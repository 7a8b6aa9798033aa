/*
 * Holds memory-event arguments and forwards them to the adapter's delegate when invoked.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.MemoryEventArguments

internal class MemoryEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: MemoryEventArguments
) {
    suspend fun invoke() {
        // The delegate is read here, so later delegate changes are honoured.
        adapter.delegate.memory(arguments)
    }
}
