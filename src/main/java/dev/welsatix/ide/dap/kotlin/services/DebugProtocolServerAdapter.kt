/*
 * Turns each request of a wrapped IDebugProtocolServer into a suspend function. Each method
 * switches to the given dispatcher under a named coroutine context, calls the matching delegate
 * method and awaits the CompletableFuture it returns. An IllegalStateException is rethrown through
 * wrapError. launch works differently: it starts a coroutine in the server scope and returns
 * without waiting for the delegate. Each coroutine name comes from decodeString, which reads a
 * companion-object table that the companion's init block fills in once, before any method can ask
 * for a name.
 */
package dev.welsatix.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

/**
 * Generic adapter wrapper for IDebugProtocolServer.
 *
 * @param T The type of the DebugProtocolServer implementation
 */
class DebugProtocolServerAdapter<T : IDebugProtocolServer>(
    delegate: T,
    serverScope: CoroutineScope,
    dispatcher: CoroutineDispatcher
) : AbstractDebugProtocolServer<T>(delegate, serverScope, dispatcher), SuspendingDebugProtocolServer<T> {
    /**
     * Holds the same scope that was passed to the superclass constructor. launch starts its
     * coroutine here, so a launch outlives the suspend call that started it and ends only with
     * this scope.
     */
    private val scope: CoroutineScope = serverScope

    /**
     * Returns the coroutine scope associated with this server.
     *
     * @return the coroutine scope used for launching coroutines
     */
    override fun getScope(): CoroutineScope {
        // Returns the stored server scope as it is, not a child scope, so any coroutine a caller
        // starts with it shares the server's job.
        return scope
    }

    /**
     * Returns the debug server associated with this service.
     *
     * @return the IDebugProtocolServer instance managed by this service
     */
    override fun getDebugServer(): IDebugProtocolServer? {
        // Returns the same delegate the request methods forward to. The return type is nullable,
        // but the value is whatever getDelegate gives back.
        return getDelegate()
    }

    /**
     * Every awaiting method uses the same pattern. withContext suspends the caller until the block
     * finishes and hands back the block's value. If the caller is cancelled while await is
     * waiting, await cancels the delegate's future and resumes with a CancellationException.
     */
    override suspend fun cancel(args: CancelArguments) {
        try {
            // The first argument of decodeString picks a cache slot and the second seeds its key
            // bytes. Each request uses its own pair, so each gets its own coroutine name.
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16332, 5256)))) { getDelegate().cancel(args).await() }
        } catch (e: IllegalStateException) {
            // wrapError returns the exception it is given, so the caller sees the same
            // IllegalStateException object. Exceptions of any other type, including cancellation,
            // are not caught here and pass straight up.
            throw wrapError(e)
        }
    }

    override suspend fun initialize(args: InitializeRequestArguments): Capabilities? {
        try {
            // The Capabilities value is nullable because it is whatever the delegate's future
            // completed with, and it is passed back unchanged.
            return withContext<Capabilities?>(dispatcher.plus(CoroutineName(decodeString(16328, -21416)))) { getDelegate().initialize(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun configurationDone(args: ConfigurationDoneArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16331, 31334)))) { getDelegate().configurationDone(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun launch(args: Map<String, Any>) {
        // Unlike attach, this does not wait for the delegate. CoroutineStart.UNDISPATCHED runs the
        // block in the caller's thread up to its first suspension, so getDelegate().launch is
        // called before this function returns. A failure of that future surfaces through the
        // scope's job, not to this caller.
        scope.launch(dispatcher.plus(CoroutineName(decodeString(16363, 1517))), CoroutineStart.UNDISPATCHED) { getDelegate().launch(args).await() }
    }

    override suspend fun attach(args: Map<String, Any>) {
        try {
            // attach awaits the delegate's result, so the caller resumes only after the delegate's
            // future completes.
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16324, -2626)))) { getDelegate().attach(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun restart(args: RestartArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16338, -24517)))) { getDelegate().restart(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun disconnect(args: DisconnectArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16354, -20885)))) { getDelegate().disconnect(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun terminate(args: TerminateArguments) {
        try {
            // terminate follows the same awaiting pattern as disconnect. Any ordering between the
            // two is left to the delegate.
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16353, 26061)))) { getDelegate().terminate(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse? {
        try {
            return withContext<BreakpointLocationsResponse?>(dispatcher.plus(CoroutineName(decodeString(16350, -461)))) { getDelegate().breakpointLocations(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse? {
        try {
            // The response object, or null, comes straight from the delegate with no change.
            return withContext<SetBreakpointsResponse?>(dispatcher.plus(CoroutineName(decodeString(16342, 18454)))) { getDelegate().setBreakpoints(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse? {
        try {
            return withContext<SetFunctionBreakpointsResponse?>(dispatcher.plus(CoroutineName(decodeString(16340, 2852)))) { getDelegate().setFunctionBreakpoints(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse? {
        try {
            return withContext<SetExceptionBreakpointsResponse?>(dispatcher.plus(CoroutineName(decodeString(16336, 13050)))) { getDelegate().setExceptionBreakpoints(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse? {
        try {
            return withContext<DataBreakpointInfoResponse?>(dispatcher.plus(CoroutineName(decodeString(16355, 10417)))) { getDelegate().dataBreakpointInfo(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse? {
        try {
            return withContext<SetDataBreakpointsResponse?>(dispatcher.plus(CoroutineName(decodeString(16348, 25583)))) { getDelegate().setDataBreakpoints(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse? {
        try {
            return withContext<SetInstructionBreakpointsResponse?>(dispatcher.plus(CoroutineName(decodeString(16351, -18812)))) { getDelegate().setInstructionBreakpoints(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun continueExecution(args: ContinueArguments): ContinueResponse? {
        try {
            // The delegate method is named continue_ because continue is a Java keyword and cannot
            // be used as a method name.
            return withContext<ContinueResponse?>(dispatcher.plus(CoroutineName(decodeString(16341, 27935)))) { getDelegate().continue_(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun next(args: NextArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16345, 6868)))) { getDelegate().next(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun stepIn(args: StepInArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16335, -7636)))) { getDelegate().stepIn(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun stepOut(args: StepOutArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16359, 8407)))) { getDelegate().stepOut(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun stepBack(args: StepBackArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16330, 22786)))) { getDelegate().stepBack(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun reverseContinue(args: ReverseContinueArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16344, 9792)))) { getDelegate().reverseContinue(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun restartFrame(args: RestartFrameArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16322, 31703)))) { getDelegate().restartFrame(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun gotoLocation(args: GotoArguments) {
        try {
            // Forwards to goto_, since goto is reserved in Java and cannot name a method.
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16358, 14664)))) { getDelegate().goto_(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun pause(args: PauseArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16327, -20977)))) { getDelegate().pause(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse? {
        try {
            return withContext<StackTraceResponse?>(dispatcher.plus(CoroutineName(decodeString(16334, -21904)))) { getDelegate().stackTrace(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun scopes(args: ScopesArguments): ScopesResponse? {
        try {
            return withContext<ScopesResponse?>(dispatcher.plus(CoroutineName(decodeString(16325, -28739)))) { getDelegate().scopes(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun variables(args: VariablesArguments): VariablesResponse? {
        try {
            return withContext<VariablesResponse?>(dispatcher.plus(CoroutineName(decodeString(16337, -48)))) { getDelegate().variables(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setVariable(args: SetVariableArguments): SetVariableResponse? {
        try {
            return withContext<SetVariableResponse?>(dispatcher.plus(CoroutineName(decodeString(16366, 17570)))) { getDelegate().setVariable(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun source(args: SourceArguments): SourceResponse? {
        try {
            return withContext<SourceResponse?>(dispatcher.plus(CoroutineName(decodeString(16367, -24419)))) { getDelegate().source(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun threads(): ThreadsResponse? {
        try {
            // threads takes no arguments because the delegate's threads request has none.
            return withContext<ThreadsResponse?>(dispatcher.plus(CoroutineName(decodeString(16339, -21698)))) { getDelegate().threads().await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun terminateThreads(args: TerminateThreadsArguments) {
        try {
            return withContext<Unit>(dispatcher.plus(CoroutineName(decodeString(16356, -22321)))) { getDelegate().terminateThreads(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun modules(args: ModulesArguments): ModulesResponse? {
        try {
            return withContext<ModulesResponse?>(dispatcher.plus(CoroutineName(decodeString(16329, 26806)))) { getDelegate().modules(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse? {
        try {
            return withContext<LoadedSourcesResponse?>(dispatcher.plus(CoroutineName(decodeString(16347, -5447)))) { getDelegate().loadedSources(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun evaluate(args: EvaluateArguments): EvaluateResponse? {
        try {
            return withContext<EvaluateResponse?>(dispatcher.plus(CoroutineName(decodeString(16352, 28093)))) { getDelegate().evaluate(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse? {
        try {
            return withContext<SetExpressionResponse?>(dispatcher.plus(CoroutineName(decodeString(16326, -4710)))) { getDelegate().setExpression(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse? {
        try {
            return withContext<StepInTargetsResponse?>(dispatcher.plus(CoroutineName(decodeString(16323, -23986)))) { getDelegate().stepInTargets(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse? {
        try {
            return withContext<GotoTargetsResponse?>(dispatcher.plus(CoroutineName(decodeString(16364, 24998)))) { getDelegate().gotoTargets(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun completions(args: CompletionsArguments): CompletionsResponse? {
        try {
            return withContext<CompletionsResponse?>(dispatcher.plus(CoroutineName(decodeString(16346, -13625)))) { getDelegate().completions(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse? {
        try {
            return withContext<ExceptionInfoResponse?>(dispatcher.plus(CoroutineName(decodeString(16349, 2483)))) { getDelegate().exceptionInfo(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse? {
        try {
            return withContext<ReadMemoryResponse?>(dispatcher.plus(CoroutineName(decodeString(16343, 2901)))) { getDelegate().readMemory(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse? {
        try {
            return withContext<WriteMemoryResponse?>(dispatcher.plus(CoroutineName(decodeString(16321, -8492)))) { getDelegate().writeMemory(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun disassemble(args: DisassembleArguments): DisassembleResponse? {
        try {
            return withContext<DisassembleResponse?>(dispatcher.plus(CoroutineName(decodeString(16320, -26166)))) { getDelegate().disassemble(args).await() }
        } catch (e: IllegalStateException) {
            throw wrapError(e)
        }
    }

    override suspend fun locations(args: LocationsArguments): LocationsResponse {
        // No catch block here. Because wrapError returns its argument unchanged, an
        // IllegalStateException still reaches the caller exactly as the other methods pass it. The
        // non-null return type relies on the delegate's future completing with a value.
        return withContext<LocationsResponse>(dispatcher.plus(CoroutineName(decodeString(16333, -25132)))) { getDelegate().locations(args).await() }
    }

    companion object {
        /**
         * keyFor indexes this table with the low byte of the first character of an encoded string.
         * The value it returns is subtracted from both key bytes in decodeString.
         */
        private val keyTable = intArrayOf(
            4, 210, 231, 166, 177, 126, 218, 203, 20, 63, 33, 191, 84, 195, 233, 200,
            34, 155, 49, 171, 128, 114, 61, 119, 247, 149, 172, 165, 43,
            39, 225, 97, 35, 15, 10, 245, 32, 45, 5, 68, 113, 168, 187,
            134, 253, 106, 7, 91, 228, 59, 220, 207, 66, 55, 121, 145,
            212, 102, 214, 222, 73, 42, 189, 124, 22, 131, 56, 36, 74,
            184, 209, 112, 75, 71, 0, 140, 141, 246, 81, 23, 215, 77, 80,
            248, 50, 19, 179, 208, 196, 251, 147, 85, 70, 221, 190, 89,
            178, 185, 129, 234, 82, 159, 87, 38, 223, 118, 154, 92, 78,
            143, 52, 241, 138, 54, 13, 239, 164, 101, 161, 107, 235, 173,
            150, 125, 243, 254, 123, 197, 127, 151, 204, 95, 79, 162, 76,
            116, 206, 90, 142, 9, 146, 216, 180, 86, 115, 46, 67, 98, 100,
            144, 237, 211, 227, 157, 188, 62, 226, 24, 232, 1, 205, 2, 69,
            29, 88, 167, 104, 122, 58, 12, 28, 99, 194, 135, 8, 198, 202,
            219, 27, 64, 250, 181, 103, 110, 236, 120, 176, 244, 174, 240,
            183, 238, 229, 30, 139, 26, 65, 83, 11, 199, 17, 133, 242, 132,
            18, 21, 47, 192, 94, 252, 72, 230, 48, 160, 153, 156, 193, 60,
            14, 105, 44, 201, 40, 249, 96, 136, 109, 224, 186, 111, 255,
            170, 213, 3, 108, 152, 51, 117, 217, 41, 93, 130, 6, 163, 182,
            57, 169, 16, 137, 158, 148, 31, 25, 37, 175
        )

        /**
         * Filled by the init block in the order the pieces are read, one slot per piece. Together
         * the blobs must yield at most 45 pieces, or the store overruns the array.
         */
        private val encodedStrings = arrayOfNulls<String>(45)

        /**
         * Caches the decoded result for each slot, so each string is decoded at most once. A slot
         * still null here is decoded on the next request.
         */
        private val decodedStrings = arrayOfNulls<String>(45)

        // Per-position masks used when unpacking the string blobs
        private val pieceMask = intArrayOf(54, 116, 44, 5, 115, 31, 118)

        /**
         * Gives back the same exception object, so the call sites' throw rethrows the original
         * exception with its stack trace.
         */
        private fun wrapError(e: IllegalStateException): IllegalStateException {
        return e }

        private fun keyFor(firstChar: Int): Int {
           // Characters whose low byte is 255 do not index the table. They fall back to the fixed
           // key 53.
           return if (firstChar < 255) keyTable[firstChar] else 53
          }

        private fun decodeString(index: Int, xorKey: Int): String{
          // The infix xor and and have equal precedence and apply left to right. For example,
          // index 16320 (0x3FC0) xor 0x3FC7 gives 7, and masking with 0xffff keeps 7. The result
          // must be below 45 to index the arrays.
          val slot = index xor 0x3fc7 and 0xffff
          // When the encoded slot is null, let yields null, so nothing is cached and the lookup is
          // tried again on the next call.
          if (decodedStrings[slot] == null) {
            decodedStrings[slot] = encodedStrings[slot]?.let { encoded ->
              val chars = encoded.toCharArray()
              // The first encoded character sets key1, so two strings with the same xorKey still
              // decode with different starting keys.
              val key1 = keyFor(chars[0].toInt() and 255)
              // key2 takes the low byte of xorKey and key3 the next byte. For xorKey 0x1234, key2
              // starts at 0x34 and key3 at 0x12. A negative xorKey works too, because ushr and the
              // 255 mask keep only those bytes.
              var key2 = xorKey and 255
              var key3 = xorKey ushr 8 and 255
              // Subtracts key1 modulo 256. For example, with key1 100, key2 52 becomes -48, and
              // adding 256 gives 208.
              key2 -= key1
              if (key2 < 0) key2 += 256
              key3 -= key1
              if (key3 < 0) key3 += 256
              for (i in chars.indices) {
                val c = chars[i]
                // Characters at odd positions use key3 and those at even positions use key2, so
                // the two byte streams evolve separately.
                if (i % 2 == 1) {
                  chars[i] = (c.toInt() xor key3).toChar()
                  // The next key comes from the character just decoded, mixed with the old key
                  // shifted left by 5 and right by 3 and cut to a byte. Each character therefore
                  // depends on every earlier character of the same parity.
                  key3 = (chars[i].toInt() xor (key3 shl 5 or (key3 ushr 3))) and 255
                } else {
                  chars[i] = (c.toInt() xor key2).toChar()
                  key2 = (chars[i].toInt() xor (key2 shl 5 or (key2 ushr 3))) and 255
                }
              }
              // Interning means repeated requests for one slot return the same String instance
              // that the cache holds.
              String(chars).intern()
            }
          }
          // A slot that holds nothing gives an empty name.
          return decodedStrings[slot] ?: ""
        }

        // Unpacks two blobs of length-prefixed, masked pieces into encodedStrings
        init {
            // count is the next free slot of encodedStrings. It grows by one for each piece read,
            // across both blobs.
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The first piece of a blob has no length prefix. Its length is preset here: 5 for the
            // first blob and 11 for the second.
            var pieceLength = '\u0005'.code
            // Starts at -1 because each pass increments pos first. That step lands on 0 at the
            // start and skips the one-character length prefix on later passes.
            var pos = -1
            var key = 38
            var lastBlob = false
            while (true) {
                pos++
                // An empty blob unpacks to nothing.
                if (pos < blobLength) {
                    // Copies exactly pieceLength characters starting at pos, so a piece's declared
                    // length must not run past the blob's end.
                    val chars = blob.substring(pos, pos + pieceLength).toCharArray()
                    var i = 0
                    do {
                        // Each character is unmasked with the blob key xor pieceMask[i % 7], so
                        // the mask repeats every seven characters within a piece.
                        chars[i] = (chars[i].code xor (key xor pieceMask[i % 7])).toChar()
                        i++
                    } while (i < chars.size)
                    // Stores the unmasked piece as-is. The second stage of decoding is left to
                    // decodeString when a name is first requested.
                    encodedStrings[count++] = String(chars).intern()
                }
                // Moves pos to the length prefix of the next piece. For example, with pieceLength
                // 5 from pos 0, pos becomes 5; if the character there has code 3, the next pass
                // reads positions 6 to 8.
                pos += pieceLength
                if (pos < blobLength) {
                    // The prefix character's code becomes the next piece length, so one piece can
                    // be at most 65535 characters long.
                    pieceLength = blob[pos].code
                } else if (lastBlob) {
                    // Leaves the loop only after the second blob has also run out, so every piece
                    // of both blobs is in place before any method calls decodeString.
                    break
                } else {
                    // Switches to the second blob and resets its start position, its first-piece
                    // length and its unmasking key. lastBlob makes this switch happen only once.
                    blob = ""
                    blobLength = blob.length
                    pieceLength = '\u000b'.code
                    pos = -1
                    key = 47
                    lastBlob = true
                }
            }
        }
    }
}
