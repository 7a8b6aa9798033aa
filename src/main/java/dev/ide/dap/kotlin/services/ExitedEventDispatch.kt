/*
 * Packages one exited event as a suspend function of a CoroutineScope; invoking it forwards the
 * stored arguments to the adapter's delegate.
 */
package dev.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.ExitedEventArguments

class ExitedEventDispatch(
    private val adapter: DebugProtocolClientAdapter,
    private val eventArguments: ExitedEventArguments,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            adapter.delegate.exited(eventArguments)
        } catch (error: IllegalStateException) {
            // Passed on unchanged to the caller of invoke.
            throw error
        }
    }
}
