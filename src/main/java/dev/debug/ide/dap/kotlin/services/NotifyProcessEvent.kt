/*
 * Keeps process event arguments until invoked, then delivers them to the adapter delegate's
 * processEvent from a suspend function.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProcessEventArguments

class NotifyProcessEvent(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProcessEventArguments
) {
    suspend operator fun invoke() {
        adapter.delegate.processEvent(arguments)
    }
}
