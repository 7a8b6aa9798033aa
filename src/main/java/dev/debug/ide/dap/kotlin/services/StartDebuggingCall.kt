package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments

/** Forwards a start-debugging request to the adapter's delegate client. */
internal class StartDebuggingCall(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: StartDebuggingRequestArguments,
) {
    suspend fun execute() {
        adapter.delegate.startDebugging(arguments)
    }
}
