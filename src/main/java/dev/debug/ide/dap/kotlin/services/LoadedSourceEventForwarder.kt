/*
 * Holds loaded-source event arguments and hands them to the adapter's delegate on invoke.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.LoadedSourceEventArguments

internal class LoadedSourceEventForwarder(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: LoadedSourceEventArguments
) {
    suspend fun invoke() {
        // Whichever delegate the adapter holds at call time receives the event.
        adapter.delegate.loadedSource(arguments)
    }
}
