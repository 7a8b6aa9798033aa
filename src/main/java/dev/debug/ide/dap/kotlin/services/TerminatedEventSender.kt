/*
 * Passes the held terminated-event arguments, which may be null, to the adapter delegate's
 * terminated call.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.TerminatedEventArguments

class TerminatedEventSender(
  private val adapter: DebugProtocolClientAdapter,
  private val arguments: TerminatedEventArguments?,
) {

  suspend fun send() {
    adapter.delegate.terminated(arguments)
  }

}
