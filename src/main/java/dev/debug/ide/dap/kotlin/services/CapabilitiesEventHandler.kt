package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments

// Coroutine block that forwards a capabilities event to the adapter's delegate.
class CapabilitiesEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: CapabilitiesEventArguments
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        adapter.delegate.capabilities(arguments)
    }
}
