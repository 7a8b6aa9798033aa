package dev.welsatix.ide.dap.kotlin.services

/**
 * Runs a suspending block with the bound [SuspendingDebugProtocolClient] delegate.
 */
class DelegateBlockRunner(
    private val adapter: DebugProtocolClientAdapter,
    private val block: suspend SuspendingDebugProtocolClient.() -> Unit,
) {
    suspend fun invoke() {
        adapter.delegate.block()
    }
}
