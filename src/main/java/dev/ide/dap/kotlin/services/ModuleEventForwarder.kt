package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ModuleEventArguments

/**
 * Forwards the DAP `module` event to the delegate of the [DebugProtocolClientAdapter].
 */
class ModuleEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ModuleEventArguments,
) {
    suspend fun forward() {
        adapter.delegate.module(arguments)
    }
}
