/*
 * Exposes a delegate IDebugProtocolServer, whose requests return CompletableFutures, as suspending
 * functions. Each request switches to the injected dispatcher under a coroutine name, awaits the
 * delegate's future and returns its result. Every request method except launch and locations
 * catches IllegalStateException and rethrows it through passThroughError, which returns it
 * unchanged, so callers see the delegate's failure exactly as raised. launch starts a coroutine in
 * serverScope instead of suspending until the delegate finishes. Coroutine names come from
 * decodeString, which reads a companion table filled once by the companion's init, decodes each
 * entry on its first request and caches it.
 */
package dev.debug.ide.dap.kotlin.services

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
 * Adapter for [IDebugProtocolServer] that delegates all calls to the backing class.
 */
class DebugProtocolServerAdapter<T : IDebugProtocolServer>(
    delegate: T,
    serverScope: CoroutineScope,
    dispatcher: CoroutineDispatcher
) : DebugServerBase<T>(delegate, serverScope, dispatcher), SuspendingDebugProtocolServer<T> {
    /**
     * Publishes serverScope as the overridden coroutineScope. launch starts its coroutine in this
     * same scope, so cancelling the scope also cancels a launch that is still awaiting the
     * delegate.
     */
    override val coroutineScope: CoroutineScope = serverScope

    /**
     * Sets the pattern most requests below share: switch context, await the delegate's future, and
     * rethrow an IllegalStateException unchanged. Any other exception type, cancellation included,
     * skips the catch and propagates as is.
     */
    override suspend fun cancel(args: CancelArguments) {
        try {
            // withContext adds the coroutine name to dispatcher and suspends the caller until the
            // block ends. await resumes with the future's value or rethrows its failure cause,
            // which is how a delegate-side IllegalStateException reaches the catch below.
            withContext(dispatcher + CoroutineName(decodeString(-17849, 22552))) {
                delegate.cancel(args).await()
            }
        } catch (e: IllegalStateException) {
            // passThroughError hands back the same instance, so the rethrown exception keeps its
            // original type, message and stack trace.
            throw passThroughError(e)
        }
    }

    /**
     * Returns the Capabilities value the delegate's future completes with, through withContext's
     * result; this class does not inspect or alter it.
     */
    override suspend fun initialize(args: InitializeRequestArguments): Capabilities {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17840, -24655))) {
                delegate.initialize(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * The future's completion value is discarded. The call still returns only after the delegate's
     * future completes, so code after it runs once the delegate has finished the request.
     */
    override suspend fun configurationDone(args: ConfigurationDoneArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17814, -23176))) {
                delegate.configurationDone(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Unlike the other requests, this does not wait for the delegate. It starts a child coroutine
     * of serverScope and returns once that coroutine first suspends, so the caller never sees the
     * launch result or a failure from it. Such a failure is handled by serverScope's job instead,
     * and there is no IllegalStateException catch here.
     */
    override suspend fun launch(args: Map<String, Any>) {
        // CoroutineStart.UNDISPATCHED runs the block at once on the caller's thread up to its
        // first suspension. delegate.launch is therefore invoked before this method returns, even
        // though a dispatcher is given; only the code after await resumes on dispatcher.
        serverScope.launch(dispatcher + CoroutineName(decodeString(-17855, 26762)), CoroutineStart.UNDISPATCHED) {
            delegate.launch(args).await()
        }
    }

    /**
     * Takes the same Map argument as launch, but here the caller does suspend until the delegate's
     * future completes, and its IllegalStateException is rethrown to the caller.
     */
    override suspend fun attach(args: Map<String, Any>) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17854, -13450))) {
                delegate.attach(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Awaited the same way as the other void requests; the caller resumes only after the delegate
     * has completed the restart future.
     */
    override suspend fun restart(args: RestartArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17856, 1182))) {
                delegate.restart(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * The coroutine name added here applies only inside the withContext block. The caller's own
     * context is restored when the block returns or throws.
     */
    override suspend fun disconnect(args: DisconnectArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17820, 10542))) {
                delegate.disconnect(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * If the calling coroutine is cancelled while waiting, await ends with CancellationException,
     * which is not an IllegalStateException and so bypasses the catch.
     */
    override suspend fun terminate(args: TerminateArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17812, -31400))) {
                delegate.terminate(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Returns the response object the delegate's future completes with; this class adds nothing to
     * it.
     */
    override suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17825, 7029))) {
                delegate.breakpointLocations(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Like every request here, it makes no check on args before handing it to the delegate;
     * validation, if any, is up to the delegate.
     */
    override suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17810, 14573))) {
                delegate.setBreakpoints(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Same shape as setBreakpoints: one delegate call, one await and the identical rethrow.
     */
    override suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17844, 32086))) {
                delegate.setFunctionBreakpoints(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * The response type is whatever the delegate's future is declared with; withContext simply
     * forwards it.
     */
    override suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17835, 28013))) {
                delegate.setExceptionBreakpoints(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Queried and answered in a single round trip; this adapter keeps no state between
     * dataBreakpointInfo and setDataBreakpoints.
     */
    override suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17838, 16723))) {
                delegate.dataBreakpointInfo(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Each call switches to dispatcher afresh, so consecutive requests are not ordered by this
     * class beyond the caller's own sequencing.
     */
    override suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17847, -2551))) {
                delegate.setDataBreakpoints(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Another pass-through request; only the coroutine name differs from its neighbours.
     */
    override suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17853, 32621))) {
                delegate.setInstructionBreakpoints(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Exposed as continueExecution because continue is a reserved word in Kotlin.
     */
    override suspend fun continueExecution(args: ContinueArguments): ContinueResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17836, 18479))) {
                // lsp4j names this method continue_ because continue is a Java keyword;
                // gotoLocation below maps onto goto_ for the same reason.
                delegate.continue_(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * The void stepping requests from here to pause are identical apart from the delegate method
     * and the coroutine name.
     */
    override suspend fun next(args: NextArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17829, 15277))) {
                delegate.next(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Suspends until the delegate acknowledges the step. Completion of the step itself is not
     * awaited here.
     */
    override suspend fun stepIn(args: StepInArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17837, -9244))) {
                delegate.stepIn(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun stepOut(args: StepOutArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17819, 1237))) {
                delegate.stepOut(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * The delegate is called even if it does not support stepping back; any failure surfaces
     * through await like the rest.
     */
    override suspend fun stepBack(args: StepBackArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17817, 20696))) {
                delegate.stepBack(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun reverseContinue(args: ReverseContinueArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17815, -10545))) {
                delegate.reverseContinue(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun restartFrame(args: RestartFrameArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17850, 19262))) {
                delegate.restartFrame(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Exposed as gotoLocation because goto is not usable as the lsp4j method name.
     */
    override suspend fun gotoLocation(args: GotoArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17828, -28677))) {
                // goto_ is lsp4j's spelling, since goto is a Java reserved word.
                delegate.goto_(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun pause(args: PauseArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17833, 6959))) {
                delegate.pause(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Each response is awaited in full before returning, so large stack traces are held in memory
     * here until the caller receives them.
     */
    override suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17834, -22329))) {
                delegate.stackTrace(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun scopes(args: ScopesArguments): ScopesResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17830, 667))) {
                delegate.scopes(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun variables(args: VariablesArguments): VariablesResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17848, -9942))) {
                delegate.variables(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun setVariable(args: SetVariableArguments): SetVariableResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17818, 5165))) {
                delegate.setVariable(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun source(args: SourceArguments): SourceResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17809, 23023))) {
                delegate.source(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * threads takes no arguments, so the delegate is called with none; otherwise it follows the
     * same dispatch, name and rethrow pattern.
     */
    override suspend fun threads(): ThreadsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17811, -12264))) {
                delegate.threads().await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun terminateThreads(args: TerminateThreadsArguments) {
        try {
            withContext(dispatcher + CoroutineName(decodeString(-17846, -12397))) {
                delegate.terminateThreads(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun modules(args: ModulesArguments): ModulesResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17826, 21196))) {
                delegate.modules(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17843, 13198))) {
                delegate.loadedSources(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Evaluation results pass straight through; an IllegalStateException raised by the delegate
     * while evaluating reaches the caller unchanged.
     */
    override suspend fun evaluate(args: EvaluateArguments): EvaluateResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17832, -12817))) {
                delegate.evaluate(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17839, -21667))) {
                delegate.setExpression(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17852, -31415))) {
                delegate.stepInTargets(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17841, -11943))) {
                delegate.gotoTargets(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun completions(args: CompletionsArguments): CompletionsResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17831, 19400))) {
                delegate.completions(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17813, -6042))) {
                delegate.exceptionInfo(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Returns the delegate's memory response untouched; any encoding of the data is the delegate's
     * concern.
     */
    override suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17842, 24673))) {
                delegate.readMemory(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17823, 17579))) {
                delegate.writeMemory(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    override suspend fun disassemble(args: DisassembleArguments): DisassembleResponse {
        try {
            return withContext(dispatcher + CoroutineName(decodeString(-17816, 18331))) {
                delegate.disassemble(args).await()
            }
        } catch (e: IllegalStateException) {
            throw passThroughError(e)
        }
    }

    /**
     * Unlike the other requests, this has no IllegalStateException handler and its return type is
     * nullable. A null completion of the delegate's future is returned as is, and any exception
     * propagates straight from await.
     */
    override suspend fun locations(args: LocationsArguments): LocationsResponse? {
        return withContext(dispatcher + CoroutineName(decodeString(-17827, 2129))) {
            delegate.locations(args).await()
        }
    }

    /**
     * Identity function: it returns err unchanged, so each catch that calls it rethrows the very
     * exception it caught.
     */
    private fun passThroughError(err: IllegalStateException): IllegalStateException = err

    private companion object {
        /**
         * Raw table unpacked by init, one entry per slot; a slot that stays null makes
         * decodeString return an empty name for it.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded entries with the same 45 slots as encodedStrings. A slot is filled the
         * first time decodeString asks for it and reused afterwards.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the length-prefixed, XOR-masked segments of both data blocks into the encoded string table
        init {
            // The capacity of 45 bounds how many segments init can store. count is the next free
            // slot, and a 46th segment would throw ArrayIndexOutOfBoundsException.
            val strings = arrayOfNulls<String>(45)
            var count = 0
            var data = ""
            var dataLength = data.length
            // Length of the first segment of the current block; every later length is read from
            // the data itself.
            var segmentLength = 13
            // Starts at -1 because the loop increments it before every read, so the first read
            // begins at 0.
            var position = -1
            // Combined with the per-index mask for every character in this block; the second block
            // switches to its own key.
            var key = 86
            // Records whether the second block has been loaded, so the loop processes exactly two
            // blocks and then stops.
            var lastBlock = false
            while (true) {
                // Steps over the length character that precedes every segment after the first.
                // Example: a first segment of 13 covers 0..12, position becomes 13 after the add
                // below, data[13] gives the next length, and this increment starts the next read
                // at 14.
                position++
                // An empty block unpacks to nothing.
                if (position < dataLength) {
                    // substring throws StringIndexOutOfBoundsException if a length character
                    // claims more characters than remain in the block.
                    val chars = data.substring(position, position + segmentLength).toCharArray()
                    var index = 0
                    do {
                        // The mask repeats every 7 characters and is XORed with the block key.
                        // With key 86, the character at index 0 is XORed with 86 xor 18 = 68.
                        val mask = when (index % 7) {
                            0 -> 18
                            1 -> 17
                            2 -> 59
                            3 -> 114
                            4 -> 116
                            5 -> 16
                            else -> 96
                        }
                        // Each character is transformed independently: no rolling state is
                        // involved, so the result depends only on the character, its index modulo
                        // 7 and the block key.
                        chars[index] = (chars[index].code xor (key xor mask)).toChar()
                        index++
                    } while (index < chars.size)
                    // Interning lets equal unpacked strings share one instance. count advances so
                    // that segments fill slots in the order they appear, first block then second.
                    strings[count++] = String(chars).intern()
                }
                // Moves position to the character right after the segment, whose char code is the
                // next segment's length.
                position += segmentLength
                if (position < dataLength) {
                    // A length is a raw char code, so one length character can describe a segment
                    // of up to 65535 characters.
                    segmentLength = data[position].code
                } else if (!lastBlock) {
                    // Switches to the second block: position resets to -1 so the next increment
                    // starts at 0, and that block's own first length and key are loaded.
                    data = ""
                    dataLength = data.length
                    segmentLength = 11
                    position = -1
                    key = 70
                    lastBlock = true
                } else {
                    // Both blocks are done; any slots not filled stay null.
                    break
                }
            }
            // The companion's vals are assigned exactly once here, after unpacking finishes.
            encodedStrings = strings
            decodedStrings = arrayOfNulls(45)
        }

        // Decodes and caches the table entry selected by id, using a rolling key derived from the given key
        fun decodeString(id: Int, key: Int): String {
            // The id is XORed with a fixed constant and cut to 16 bits to give the slot. Example:
            // id -17849 is 0xFFFFBA47, and XOR with 0xFFFFBA4D gives 0xA, so slot 10. An id that
            // maps outside 0..44 throws ArrayIndexOutOfBoundsException.
            val index = (id xor 0xffffba4d.toInt()) and 0xffff
            // Only the first call for a slot decodes. Later calls return the cached string, so the
            // key passed on those calls has no effect.
            if (decodedStrings[index] == null) {
                // A slot that holds nothing gives an empty name.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The low byte of the first stored character selects a base value from a fixed
                // table that covers every byte value; that base is subtracted from both key bytes
                // below.
                val base = when (chars[0].code and 0xff) {
                    0 -> 127; 1 -> 31; 2 -> 53; 3 -> 208; 4 -> 101; 5 -> 39; 6 -> 214; 7 -> 211
                    8 -> 161; 9 -> 26; 10 -> 62; 11 -> 255; 12 -> 250; 13 -> 203; 14 -> 216; 15 -> 114
                    16 -> 184; 17 -> 88; 18 -> 213; 19 -> 224; 20 -> 217; 21 -> 202; 22 -> 74; 23 -> 174
                    24 -> 156; 25 -> 24; 26 -> 5; 27 -> 40; 28 -> 68; 29 -> 87; 30 -> 120; 31 -> 147
                    32 -> 134; 33 -> 218; 34 -> 69; 35 -> 126; 36 -> 188; 37 -> 142; 38 -> 51; 39 -> 42
                    40 -> 172; 41 -> 6; 42 -> 186; 43 -> 150; 44 -> 205; 45 -> 106; 46 -> 99; 47 -> 52
                    48 -> 83; 49 -> 32; 50 -> 237; 51 -> 194; 52 -> 170; 53 -> 23; 54 -> 207; 55 -> 195
                    56 -> 185; 57 -> 252; 58 -> 240; 59 -> 81; 60 -> 230; 61 -> 138; 62 -> 47; 63 -> 73
                    64 -> 104; 65 -> 11; 66 -> 98; 67 -> 182; 68 -> 116; 69 -> 193; 70 -> 246; 71 -> 169
                    72 -> 180; 73 -> 117; 74 -> 33; 75 -> 37; 76 -> 27; 77 -> 85; 78 -> 57; 79 -> 253
                    80 -> 1; 81 -> 234; 82 -> 137; 83 -> 196; 84 -> 115; 85 -> 46; 86 -> 128; 87 -> 119
                    88 -> 229; 89 -> 212; 90 -> 159; 91 -> 239; 92 -> 45; 93 -> 247; 94 -> 10; 95 -> 139
                    96 -> 0; 97 -> 175; 98 -> 95; 99 -> 71; 100 -> 171; 101 -> 226; 102 -> 22; 103 -> 82
                    104 -> 36; 105 -> 163; 106 -> 15; 107 -> 94; 108 -> 16; 109 -> 242; 110 -> 191; 111 -> 144
                    112 -> 100; 113 -> 90; 114 -> 108; 115 -> 103; 116 -> 125; 117 -> 86; 118 -> 251; 119 -> 153
                    120 -> 105; 121 -> 61; 122 -> 132; 123 -> 176; 124 -> 233; 125 -> 35; 126 -> 225; 127 -> 41
                    128 -> 238; 129 -> 221; 130 -> 67; 131 -> 254; 132 -> 118; 133 -> 107; 134 -> 192; 135 -> 78
                    136 -> 244; 137 -> 178; 138 -> 200; 139 -> 140; 140 -> 232; 141 -> 222; 142 -> 2; 143 -> 34
                    144 -> 38; 145 -> 164; 146 -> 197; 147 -> 48; 148 -> 111; 149 -> 49; 150 -> 17; 151 -> 209
                    152 -> 168; 153 -> 130; 154 -> 66; 155 -> 25; 156 -> 43; 157 -> 84; 158 -> 79; 159 -> 219
                    160 -> 154; 161 -> 58; 162 -> 76; 163 -> 59; 164 -> 65; 165 -> 18; 166 -> 9; 167 -> 228
                    168 -> 135; 169 -> 148; 170 -> 189; 171 -> 158; 172 -> 198; 173 -> 210; 174 -> 248; 175 -> 206
                    176 -> 155; 177 -> 231; 178 -> 129; 179 -> 173; 180 -> 30; 181 -> 201; 182 -> 60; 183 -> 190
                    184 -> 165; 185 -> 149; 186 -> 4; 187 -> 183; 188 -> 21; 189 -> 75; 190 -> 112; 191 -> 102
                    192 -> 133; 193 -> 123; 194 -> 44; 195 -> 187; 196 -> 93; 197 -> 151; 198 -> 177; 199 -> 152
                    200 -> 227; 201 -> 179; 202 -> 97; 203 -> 181; 204 -> 12; 205 -> 3; 206 -> 20; 207 -> 80
                    208 -> 113; 209 -> 109; 210 -> 56; 211 -> 220; 212 -> 70; 213 -> 50; 214 -> 110; 215 -> 166
                    216 -> 157; 217 -> 243; 218 -> 96; 219 -> 215; 220 -> 146; 221 -> 204; 222 -> 19; 223 -> 28
                    224 -> 124; 225 -> 63; 226 -> 121; 227 -> 55; 228 -> 241; 229 -> 160; 230 -> 199; 231 -> 92
                    232 -> 89; 233 -> 143; 234 -> 122; 235 -> 13; 236 -> 54; 237 -> 145; 238 -> 167; 239 -> 29
                    240 -> 77; 241 -> 14; 242 -> 72; 243 -> 91; 244 -> 131; 245 -> 162; 246 -> 223; 247 -> 64
                    248 -> 136; 249 -> 236; 250 -> 8; 251 -> 235; 252 -> 245; 253 -> 249; 254 -> 141
                    else -> 7
                }
                // evenKey is the low byte of key minus base, wrapped into 0..255. Example: key
                // 22552 is 0x5818, so the low byte is 24; with a base of 100, 24 - 100 = -76, plus
                // 256 gives 180.
                var evenKey = (key and 0xff) - base
                if (evenKey < 0) {
                    evenKey += 256
                }
                // oddKey does the same with bits 8 to 15: for 22552 that byte is 88, and 88 - 100
                // + 256 = 244. Negative keys such as -24655 work too, because both masks keep only
                // the low 16 bits.
                var oddKey = ((key and 0xffff) ushr 8) - base
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions have separate key chains, so each character's result
                // depends only on earlier characters of the same parity.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key advances by rotating its 8 bits right by 3, XORing in the
                        // just-decoded character and masking to 8 bits. Example: rotating 180
                        // gives 22 | 128 = 150 in the low byte, which is then XORed with the new
                        // character code.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        // Same update for odd positions, fed only by characters at odd positions.
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stores the decoded name in the cache; nothing in this class clears the slot
                // afterwards.
                decodedStrings[index] = String(chars).intern()
            }
            // The !! holds because the slot was either already cached or filled just above; the
            // empty-slot path has already returned.
            return decodedStrings[index]!!
        }
    }
}
