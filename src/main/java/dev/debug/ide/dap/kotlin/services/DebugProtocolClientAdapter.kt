/*
 * Bridges LSP4J's client callback interface to a SuspendingDebugProtocolClient. Each incoming
 * event starts a coroutine in clientScope on the given dispatcher and returns at once. Each
 * reverse request returns a CompletableFuture that a coroutine completes with the client's answer.
 * The dispatcher alone decides the order of events: one that runs a single task at a time starts
 * them in arrival order, while Dispatchers.Default may run them in parallel and in any order.
 * Failures in event coroutines go to clientScope's job, so a scope built on SupervisorJob keeps
 * one failing handler from cancelling the rest.
 */
package dev.debug.ide.dap.kotlin.services

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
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
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient

/**
 * Adapter for [IDebugProtocolClient] that runs each event and reverse request, in the scope on the
 * dispatcher, against the suspending [delegate].
 */
class DebugProtocolClientAdapter(
    val delegate: SuspendingDebugProtocolClient,
    private val clientScope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher
) : IDebugProtocolClient {

    /**
     * Returning without waiting keeps LSP4J's reading thread free. A handler that sends requests
     * and waits for their responses, as the example's stopped handler does, therefore cannot block
     * the very responses it needs.
     */
    override fun initialized() {
        clientScope.launch(dispatcher) { ClientCall(this@DebugProtocolClientAdapter).invoke() }
    }

    override fun stopped(args: StoppedEventArguments) {
        clientScope.launch(dispatcher) { StoppedEventCall(this@DebugProtocolClientAdapter, args).execute() }
    }

    override fun continued(args: ContinuedEventArguments) {
        clientScope.launch(dispatcher, block = ContinuedEventHandler(this, args))
    }

    override fun exited(args: ExitedEventArguments) {
        clientScope.launch(dispatcher, block = ExitedEventHandler(this, args))
    }

    /**
     * A body-less terminated event arrives here as null, and the test checks that the client
     * receives null.
     */
    override fun terminated(args: TerminatedEventArguments?) {
        clientScope.launch(dispatcher) { TerminatedEventSender(this@DebugProtocolClientAdapter, args).send() }
    }

    override fun thread(args: ThreadEventArguments) {
        clientScope.launch(dispatcher) { ThreadEventSender(this@DebugProtocolClientAdapter, args).send() }
    }

    /**
     * Output pieces keep their order only on a one-at-a-time dispatcher; on a parallel dispatcher
     * two pieces can be handled out of order.
     */
    override fun output(args: OutputEventArguments) {
        clientScope.launch(dispatcher) { NotifyOutputEvent(this@DebugProtocolClientAdapter, args)() }
    }

    override fun breakpoint(args: BreakpointEventArguments) {
        clientScope.launch(dispatcher, block = BreakpointEventHandler(this, args))
    }

    override fun module(args: ModuleEventArguments) {
        clientScope.launch(dispatcher) { NotifyModuleEvent(this@DebugProtocolClientAdapter, args)() }
    }

    override fun loadedSource(args: LoadedSourceEventArguments) {
        clientScope.launch(dispatcher) { LoadedSourceEventForwarder(this@DebugProtocolClientAdapter, args).invoke() }
    }

    override fun process(args: ProcessEventArguments) {
        clientScope.launch(dispatcher) { NotifyProcessEvent(this@DebugProtocolClientAdapter, args)() }
    }

    override fun capabilities(args: CapabilitiesEventArguments) {
        clientScope.launch(dispatcher, block = CapabilitiesEventHandler(this, args))
    }

    override fun progressStart(args: ProgressStartEventArguments) {
        clientScope.launch(dispatcher) { ProgressStartCall(this@DebugProtocolClientAdapter, args).execute() }
    }

    override fun progressUpdate(args: ProgressUpdateEventArguments) {
        clientScope.launch(dispatcher) { ProgressUpdateCall(this@DebugProtocolClientAdapter, args).execute() }
    }

    override fun progressEnd(args: ProgressEndEventArguments) {
        clientScope.launch(dispatcher) { NotifyProgressEnd(this@DebugProtocolClientAdapter, args)() }
    }

    override fun invalidated(args: InvalidatedEventArguments) {
        clientScope.launch(dispatcher) { InvalidatedEventForwarder(this@DebugProtocolClientAdapter, args).invoke() }
    }

    override fun memory(args: MemoryEventArguments) {
        clientScope.launch(dispatcher) { MemoryEventForwarder(this@DebugProtocolClientAdapter, args).invoke() }
    }

    /**
     * LSP4J sends the future's value as the response once it completes. If the client throws, the
     * future completes exceptionally and the adapter gets an error response instead, as happens
     * with the example client.
     */
    override fun runInTerminal(args: RunInTerminalRequestArguments): CompletableFuture<RunInTerminalResponse> =
        clientScope.future(dispatcher) { RunInTerminalCall(this@DebugProtocolClientAdapter, args).execute() }

    override fun startDebugging(args: StartDebuggingRequestArguments): CompletableFuture<Void?> =
        clientScope.future(dispatcher) {
            StartDebuggingCall(this@DebugProtocolClientAdapter, args).execute()
            // Void has no instances, so null is the only value the future can carry. It is
            // produced after the client's call finishes, so the response waits for that call.
            null
        }
}
