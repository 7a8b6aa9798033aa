/*
 * Holds a suspending client call and runs it with the adapter's delegate as receiver, returning
 * its result.
 */
package dev.welsatix.ide.dap.kotlin.services

internal class DelegateInvoker(
    private val function: suspend SuspendingDebugProtocolClient.() -> Any?,
    private val adapter: DebugProtocolClientAdapter,
) {
    suspend fun runOnDelegate(): Any? {
        return adapter.delegate.function()
    }
}
