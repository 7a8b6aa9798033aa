/*
 * Declares the client side of the Debug Adapter Protocol as suspend methods, which
 * DebugProtocolClientAdapter calls for each incoming event and reverse request. Event methods have
 * empty default bodies, so an implementation overrides only those it needs. The two reverse
 * requests have no default and must be implemented, because their return value becomes the reply
 * to the debug adapter.
 */
package dev.debug.ide.dap.kotlin.services

import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.InvalidatedEventArguments
import org.eclipse.lsp4j.debug.LoadedSourceEventArguments
import org.eclipse.lsp4j.debug.MemoryEventArguments
import org.eclipse.lsp4j.debug.ModuleEventArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.ProcessEventArguments
import org.eclipse.lsp4j.debug.ProgressEndEventArguments
import org.eclipse.lsp4j.debug.ProgressStartEventArguments
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments

/**
 * A Debug Adapter Protocol client whose events and reverse requests are suspend functions.
 * Events that a client does not handle are ignored.
 */
interface SuspendingDebugProtocolClient {
    suspend fun initialized() {}
    suspend fun stopped(args: StoppedEventArguments) {}
    suspend fun continued(args: ContinuedEventArguments) {}
    suspend fun exited(args: ExitedEventArguments) {}
    // The event may come with no body.
    suspend fun terminated(args: TerminatedEventArguments?) {}
    suspend fun thread(args: ThreadEventArguments) {}
    /**
     * Receives LSP4J's output event. Module and process events likewise arrive at moduleEvent and
     * processEvent, which the test confirms by the names it records.
     */
    suspend fun outputEvent(args: OutputEventArguments) {}
    suspend fun breakpoint(args: BreakpointEventArguments) {}
    suspend fun moduleEvent(args: ModuleEventArguments) {}
    suspend fun loadedSource(args: LoadedSourceEventArguments) {}
    suspend fun processEvent(args: ProcessEventArguments) {}
    suspend fun capabilities(args: CapabilitiesEventArguments) {}
    suspend fun progressStart(args: ProgressStartEventArguments) {}
    suspend fun progressUpdate(args: ProgressUpdateEventArguments) {}
    suspend fun progressEnd(args: ProgressEndEventArguments) {}
    suspend fun invalidated(args: InvalidatedEventArguments) {}
    suspend fun memory(args: MemoryEventArguments) {}

    /**
     * A throw here becomes an error response to the adapter, which is how the example declines
     * both reverse requests.
     */
    suspend fun runInTerminal(args: RunInTerminalRequestArguments): RunInTerminalResponse
    /**
     * The adapter's response is sent only after this returns.
     */
    suspend fun startDebugging(args: StartDebuggingRequestArguments)
}
