package dev.debug.ide.dap.kotlin.services

/**
 * Invocation that delegates to the forwarding client.
 */
internal class DelegatingInvocation(
    private val adapter: DebugProtocolClientAdapter,
    private val block: suspend SuspendingDebugProtocolClient.() -> Any
) {
    suspend fun invoke() = block(adapter.delegate)

    // The passed value is ignored; the block always runs against the adapter's current delegate.
    suspend fun runBlock(result: Any?): Any {
        return block(adapter.delegate)
    }
}
