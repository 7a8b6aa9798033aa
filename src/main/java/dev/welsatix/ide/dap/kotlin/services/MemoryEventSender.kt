/*
 * Keeps memory event arguments and forwards them unchanged to the adapter's delegate once send
 * runs.
 */
package dev.welsatix.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.MemoryEventArguments

internal class MemoryEventSender(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: MemoryEventArguments,
) {
    suspend fun send() {
        adapter.delegate.sendMemory(arguments)
    }
}
