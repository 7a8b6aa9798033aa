package dev.welsatix.ide.dap.kotlin.services

/**
 * Invocation of DebugProtocolClient method, which forwards call to actual implementation, which is suspending.
 *
 */
internal class DelegateSuspendTask(
    private val adapter: DebugProtocolClientAdapter,
) {
    suspend fun send() {
        adapter.delegate.sendEvent()
    }
}
