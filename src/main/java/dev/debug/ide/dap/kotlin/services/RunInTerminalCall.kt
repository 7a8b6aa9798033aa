package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse

/** Forwards a run-in-terminal request to the adapter's delegate client. */
internal class RunInTerminalCall(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: RunInTerminalRequestArguments,
) {
    suspend fun execute(): RunInTerminalResponse {
        return adapter.delegate.runInTerminal(arguments)
    }
}
