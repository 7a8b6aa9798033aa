/*
 * Defers a suspending block and runs it with the adapter's delegate as receiver each time the
 * object is invoked.
 */
package dev.debug.ide.dap.kotlin.services

class InvokeDelegateBlock(
	private val block: suspend SuspendingDebugProtocolClient.() -> Unit,
	private val adapter: DebugProtocolClientAdapter
) {
	suspend operator fun invoke() {
		adapter.delegate.block()
	}
}
