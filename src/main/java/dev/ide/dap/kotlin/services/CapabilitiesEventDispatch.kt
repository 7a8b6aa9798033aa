/*
 * Packages one capabilities event as a suspend function of a CoroutineScope; invoking it forwards
 * the stored arguments to the adapter's delegate.
 */
package dev.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments

class CapabilitiesEventDispatch(
    private val adapter: DebugProtocolClientAdapter,
    private val eventArguments: CapabilitiesEventArguments,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The delegate is read when invoke runs, not at construction.
            adapter.delegate.capabilities(eventArguments)
        } catch (error: IllegalStateException) {
            throw error
        }
    }
}
