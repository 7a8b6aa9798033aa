package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.CapabilitiesEventArguments

/**
 * Dispatches [org.eclipse.lsp4j.debug.CapabilitiesEventArguments] from the adapter to the delegate client.
 */
class CapabilitiesEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: CapabilitiesEventArguments,
) {
    suspend fun handle() {
        adapter.delegate.capabilities(arguments)
    }
}
