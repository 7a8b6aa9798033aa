package dev.debug.ide.dap.kotlin.services

/**
 * Invocation that delegates to the forwarding client.
 */
internal class ClientCall(
    private val adapter: DebugProtocolClientAdapter
) {
    suspend fun invoke() {
        adapter.delegate.initialized()
    }
}
