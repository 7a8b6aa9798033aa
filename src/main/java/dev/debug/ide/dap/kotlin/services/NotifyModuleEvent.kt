/*
 * Holds module event arguments and passes them to the adapter delegate's moduleEvent when the
 * object is invoked.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ModuleEventArguments

class NotifyModuleEvent(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ModuleEventArguments
) {
    suspend operator fun invoke() {
        adapter.delegate.moduleEvent(arguments)
    }
}
