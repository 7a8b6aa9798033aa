/*
 * Declares the requests a client sends to a debug adapter as suspend functions that return the
 * response body, or Unit where the protocol's response has none. The test drives these calls
 * through DebugProtocolServerAdapter. It shows that an error response comes out of the call as a
 * thrown ResponseErrorException carrying the adapter's message. continueExecution and gotoLocation
 * stand for the protocol's continue and goto requests.
 */
package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.debug.BreakpointLocationsArguments
import org.eclipse.lsp4j.debug.BreakpointLocationsResponse
import org.eclipse.lsp4j.debug.CancelArguments
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CompletionsArguments
import org.eclipse.lsp4j.debug.CompletionsResponse
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinueResponse
import org.eclipse.lsp4j.debug.DataBreakpointInfoArguments
import org.eclipse.lsp4j.debug.DataBreakpointInfoResponse
import org.eclipse.lsp4j.debug.DisassembleArguments
import org.eclipse.lsp4j.debug.DisassembleResponse
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.ExceptionInfoArguments
import org.eclipse.lsp4j.debug.ExceptionInfoResponse
import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.GotoTargetsArguments
import org.eclipse.lsp4j.debug.GotoTargetsResponse
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.LoadedSourcesArguments
import org.eclipse.lsp4j.debug.LoadedSourcesResponse
import org.eclipse.lsp4j.debug.LocationsArguments
import org.eclipse.lsp4j.debug.LocationsResponse
import org.eclipse.lsp4j.debug.ModulesArguments
import org.eclipse.lsp4j.debug.ModulesResponse
import org.eclipse.lsp4j.debug.NextArguments
import org.eclipse.lsp4j.debug.PauseArguments
import org.eclipse.lsp4j.debug.ReadMemoryArguments
import org.eclipse.lsp4j.debug.ReadMemoryResponse
import org.eclipse.lsp4j.debug.RestartArguments
import org.eclipse.lsp4j.debug.RestartFrameArguments
import org.eclipse.lsp4j.debug.ReverseContinueArguments
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.ScopesResponse
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.SetBreakpointsResponse
import org.eclipse.lsp4j.debug.SetDataBreakpointsArguments
import org.eclipse.lsp4j.debug.SetDataBreakpointsResponse
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetExceptionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetExpressionArguments
import org.eclipse.lsp4j.debug.SetExpressionResponse
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetFunctionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsArguments
import org.eclipse.lsp4j.debug.SetInstructionBreakpointsResponse
import org.eclipse.lsp4j.debug.SetVariableArguments
import org.eclipse.lsp4j.debug.SetVariableResponse
import org.eclipse.lsp4j.debug.SourceArguments
import org.eclipse.lsp4j.debug.SourceResponse
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StepBackArguments
import org.eclipse.lsp4j.debug.StepInArguments
import org.eclipse.lsp4j.debug.StepInTargetsArguments
import org.eclipse.lsp4j.debug.StepInTargetsResponse
import org.eclipse.lsp4j.debug.StepOutArguments
import org.eclipse.lsp4j.debug.TerminateArguments
import org.eclipse.lsp4j.debug.TerminateThreadsArguments
import org.eclipse.lsp4j.debug.ThreadsResponse
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.VariablesResponse
import org.eclipse.lsp4j.debug.WriteMemoryArguments
import org.eclipse.lsp4j.debug.WriteMemoryResponse

/**
 * A Debug Adapter Protocol server whose requests are suspend functions that return the response.
 */
interface SuspendingDebugProtocolServer<T> {
    val coroutineScope: CoroutineScope

    /**
     * Asks the adapter to drop a pending request or progress by its id; the adapter may still
     * answer the request.
     */
    suspend fun cancel(args: CancelArguments)
    /**
     * The returned Capabilities say which optional requests the adapter accepts. For example,
     * configurationDone is accepted when supportsConfigurationDoneRequest is true. The protocol
     * expects initialize to be the first request.
     */
    suspend fun initialize(args: InitializeRequestArguments): Capabilities
    /**
     * In the protocol's start order this follows the initialized event and the breakpoint
     * requests, and it tells the adapter that configuration is complete.
     */
    suspend fun configurationDone(args: ConfigurationDoneArguments)
    /**
     * The map is sent as the request's arguments, and its keys depend on the debug adapter, such
     * as program and console for debugpy in the example. The test shows the call returning before
     * the adapter answers, so a caller can send configurationDone while launch is still pending.
     */
    suspend fun launch(args: Map<String, Any>)
    suspend fun attach(args: Map<String, Any>)
    suspend fun restart(args: RestartArguments)
    suspend fun disconnect(args: DisconnectArguments)
    suspend fun terminate(args: TerminateArguments)
    suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse
    /**
     * Sets every breakpoint of one source at once, replacing those set before for that source. The
     * response lists breakpoints in the order they were requested.
     */
    suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse
    suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse
    suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse
    /**
     * The dataId in its response is what setDataBreakpoints expects for a data breakpoint.
     */
    suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse
    suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse
    suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse
    /**
     * Reaches the adapter as the continue request, as the test shows. allThreadsContinued in the
     * response says whether all threads resumed or only the one named.
     */
    suspend fun continueExecution(args: ContinueArguments): ContinueResponse
    suspend fun next(args: NextArguments)
    suspend fun stepIn(args: StepInArguments)
    suspend fun stepOut(args: StepOutArguments)
    /**
     * stepBack and reverseContinue apply only when the adapter reports supportsStepBack.
     */
    suspend fun stepBack(args: StepBackArguments)
    suspend fun reverseContinue(args: ReverseContinueArguments)
    suspend fun restartFrame(args: RestartFrameArguments)
    /**
     * Reaches the adapter as the goto request; its target id comes from gotoTargets.
     */
    suspend fun gotoLocation(args: GotoArguments)
    suspend fun pause(args: PauseArguments)
    /**
     * startFrame and levels let a caller page through frames, and totalFrames in the response
     * gives the full count when the adapter supplies it.
     */
    suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse
    suspend fun scopes(args: ScopesArguments): ScopesResponse
    /**
     * variablesReference comes from a scope or from a structured variable; the example takes it
     * from scopes.
     */
    suspend fun variables(args: VariablesArguments): VariablesResponse
    suspend fun setVariable(args: SetVariableArguments): SetVariableResponse
    suspend fun source(args: SourceArguments): SourceResponse
    /**
     * The protocol's threads request takes no arguments.
     */
    suspend fun threads(): ThreadsResponse
    suspend fun terminateThreads(args: TerminateThreadsArguments)
    suspend fun modules(args: ModulesArguments): ModulesResponse
    suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse
    suspend fun evaluate(args: EvaluateArguments): EvaluateResponse
    suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse
    suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse
    suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse
    suspend fun completions(args: CompletionsArguments): CompletionsResponse
    suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse
    /**
     * readMemory and writeMemory address memory by a memoryReference from an earlier response plus
     * a byte offset.
     */
    suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse
    suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse
    suspend fun disassemble(args: DisassembleArguments): DisassembleResponse
    /**
     * This is the only request here whose result is declared nullable.
     */
    suspend fun locations(args: LocationsArguments): LocationsResponse?
}
