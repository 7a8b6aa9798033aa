package dev.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse

/** Handler for client.runInTerminal() requests. */
internal class RunInTerminalHandler(
    private val adapter: DebugProtocolClientAdapter,
    private val arguments: RunInTerminalRequestArguments,
) {
    /**
     * Executes the run in terminal request and delegates to the wrapped client.
     *
     * @return the response from the client
     */
    suspend fun run(): RunInTerminalResponse {
        return adapter.delegate.runInTerminal(arguments)
    }
}
