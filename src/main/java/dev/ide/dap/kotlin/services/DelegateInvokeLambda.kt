package dev.ide.dap.kotlin.services

/**
 * Runs [action] against the delegate of the [DebugProtocolClientAdapter].
 */
class DelegateInvokeLambda(
    private val action: suspend (SuspendingDebugProtocolClient) -> Unit,
    private val adapter: DebugProtocolClientAdapter,
) {
    suspend fun invokeDelegate() {
        action(adapter.delegate)
    }
}
