/*
 * Keeps loaded-source event arguments and forwards them to the adapter's delegate, read at the
 * moment send runs.
 */
package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.LoadedSourceEventArguments

internal class LoadedSourceEventSender(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: LoadedSourceEventArguments,
) {
    suspend fun send() {
        adapter.delegate.sendLoadedSource(arguments)
    }
}
