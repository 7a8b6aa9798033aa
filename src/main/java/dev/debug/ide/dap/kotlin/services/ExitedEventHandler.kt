package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.ExitedEventArguments

// Coroutine block that forwards an exited event to the adapter's delegate.
class ExitedEventHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ExitedEventArguments
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        adapter.delegate.exited(arguments)
    }
}
