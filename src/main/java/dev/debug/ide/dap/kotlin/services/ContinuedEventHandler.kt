package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.ContinuedEventArguments

// Coroutine block that forwards a continued event to the adapter's delegate.
class ContinuedEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ContinuedEventArguments
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        adapter.delegate.continued(arguments)
    }
}
