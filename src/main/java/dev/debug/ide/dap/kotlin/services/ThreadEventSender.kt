/*
 * Passes the held thread-event arguments to the adapter delegate's thread call whenever send runs.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.ThreadEventArguments

class ThreadEventSender(
  private val adapter: DebugProtocolClientAdapter,
  private val arguments: ThreadEventArguments,
) {

  suspend fun send() {
    adapter.delegate.thread(arguments)
  }

}
