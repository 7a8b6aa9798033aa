/*
 * Stores progress-end arguments and, when the object is invoked from a coroutine, passes them to
 * the adapter delegate's progressEnd.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ProgressEndEventArguments

class NotifyProgressEnd(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: ProgressEndEventArguments
) {
    suspend operator fun invoke() {
        adapter.delegate.progressEnd(arguments)
    }
}
