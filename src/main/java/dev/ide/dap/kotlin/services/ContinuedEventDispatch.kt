/*
 * Packages one continued event as a suspend function of a CoroutineScope; invoking it forwards the
 * stored arguments to the adapter's delegate.
 */
package dev.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.ContinuedEventArguments

class ContinuedEventDispatch(
    private val adapter: DebugProtocolClientAdapter,
    private val eventArguments: ContinuedEventArguments,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope parameter is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            adapter.delegate.continued(eventArguments)
        } catch (error: IllegalStateException) {
            throw error
        }
    }
}
