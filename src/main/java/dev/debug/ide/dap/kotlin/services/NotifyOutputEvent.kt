/*
 * Holds output event arguments; invoking the object from a coroutine hands them to the adapter
 * delegate's outputEvent.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.OutputEventArguments

class NotifyOutputEvent(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: OutputEventArguments
) {
    suspend operator fun invoke() {
        adapter.delegate.outputEvent(arguments)
    }
}
