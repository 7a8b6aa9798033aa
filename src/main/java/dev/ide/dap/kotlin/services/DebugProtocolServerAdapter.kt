/*
 * Exposes an lsp4j IDebugProtocolServer as suspending Debug Adapter Protocol calls. Every request
 * method except launch follows one path: it switches to the injected dispatcher with withContext,
 * names the coroutine with a string from decryptString, calls the delegate, and blocks on the
 * returned future with get() until the delegate answers. launch instead starts an undispatched
 * child coroutine in serverScope and does not wait on the delegate's result. The companion object
 * fills a 45-slot table of encoded strings once, when the class loads, and decodes and caches each
 * slot the first time it is asked for.
 */
package dev.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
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
 * Adapter for the Debug Protocol Server.
 */
public class DebugProtocolServerAdapter<T : IDebugProtocolServer>(
    delegate: T,
    private val serverScope: CoroutineScope,
    dispatcher: CoroutineDispatcher
) : ServerAdapterBase<T>(delegate, serverScope, dispatcher),
    SuspendingDebugProtocolServer<T> {

    /**
     * Returns the scope passed to the constructor, which is the same scope launch starts its child
     * coroutine in, so cancelling it also cancels that child.
     */
    override val coroutineScope: CoroutineScope
        get() = serverScope

    /**
     * Returns the delegate handed to the base class, so every request below reaches the same
     * wrapped server instance.
     */
    override val server: T
        get() = delegate

    override suspend fun cancel(args: CancelArguments) {
        // The dispatcher is combined with a CoroutineName, which only labels the coroutine. The
        // name has no effect on which thread runs the block or on the value the block returns.
        withContext(dispatcher + CoroutineName(decryptString(24595, -28432))) {
            // get() is a blocking call, so the dispatcher thread is held until the future
            // completes, and cancelling the calling coroutine does not end that wait. If the
            // future fails, get() throws ExecutionException out of withContext to the caller.
            server.cancel(args).get()
        }
    }

    // === Initialization ===

    /**
     * Request for the DAP.
     */
    override suspend fun initialize(args: InitializeRequestArguments): Capabilities =
        withContext(dispatcher + CoroutineName(decryptString(24585, -25464))) {
            // The Capabilities produced by get() become the value of withContext, so the caller
            // receives the delegate's answer unchanged.
            server.initialize(args).get()
        }

    override suspend fun configurationDone(args: ConfigurationDoneArguments) {
        // The function returns Unit, but get() still waits, so it returns only after the delegate
        // has finished handling the request.
        withContext(dispatcher + CoroutineName(decryptString(24592, 26650))) {
            server.configurationDone(args).get()
        }
    }

    // === Launch/Attach ===

    /**
     * Request for the DAP.
     */
    override suspend fun launch(args: Map<String, Any?>) {
        // CoroutineStart.UNDISPATCHED runs the block at once in the calling thread until its first
        // suspension point, not on dispatcher. The block never suspends, so the whole body runs
        // before this function returns. The Job is not kept.
        serverScope.launch(dispatcher + CoroutineName(decryptString(24603, -16570)), CoroutineStart.UNDISPATCHED) {
            // The future returned by the delegate is neither awaited nor inspected, so launch
            // returns before the delegate finishes, and a failure in the delegate does not reach
            // this caller.
            server.launch(args)
        }
    }

    /**
     * Request for the DAP.
     */
    override suspend fun attach(args: Map<String, Any?>) {
        withContext(dispatcher + CoroutineName(decryptString(24639, -25568))) {
            // Unlike launch, attach waits on the delegate's future and passes on any failure it
            // reports.
            server.attach(args).get()
        }
    }

    override suspend fun restart(args: RestartArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24589, 26952))) {
            // The same pattern of one dispatcher hop and one blocking wait applies to restart,
            // disconnect and terminate below.
            server.restart(args).get()
        }
    }

    override suspend fun disconnect(args: DisconnectArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24579, -11855))) {
            // disconnect returns only after the delegate's future has completed.
            server.disconnect(args).get()
        }
    }

    override suspend fun terminate(args: TerminateArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24591, 18662))) {
            server.terminate(args).get()
        }
    }

    // === Breakpoints ===

    override suspend fun breakpointLocations(args: BreakpointLocationsArguments): BreakpointLocationsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24590, 20126))) {
            // Each breakpoint request below passes its arguments straight through and returns the
            // delegate's response object unchanged.
            server.breakpointLocations(args).get()
        }

    override suspend fun setBreakpoints(args: SetBreakpointsArguments): SetBreakpointsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24629, -31313))) {
            // The adapter keeps no record of the breakpoints it passes on, so all breakpoint state
            // stays with the delegate.
            server.setBreakpoints(args).get()
        }

    override suspend fun setFunctionBreakpoints(args: SetFunctionBreakpointsArguments): SetFunctionBreakpointsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24634, 5421))) {
            server.setFunctionBreakpoints(args).get()
        }

    override suspend fun setExceptionBreakpoints(args: SetExceptionBreakpointsArguments): SetExceptionBreakpointsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24599, 16891))) {
            server.setExceptionBreakpoints(args).get()
        }

    override suspend fun dataBreakpointInfo(args: DataBreakpointInfoArguments): DataBreakpointInfoResponse =
        withContext(dispatcher + CoroutineName(decryptString(24587, -2495))) {
            server.dataBreakpointInfo(args).get()
        }

    override suspend fun setDataBreakpoints(args: SetDataBreakpointsArguments): SetDataBreakpointsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24600, -13193))) {
            server.setDataBreakpoints(args).get()
        }

    override suspend fun setInstructionBreakpoints(args: SetInstructionBreakpointsArguments): SetInstructionBreakpointsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24633, 18474))) {
            server.setInstructionBreakpoints(args).get()
        }

    // === Execution Control ===

    override suspend fun continueDebuggee(args: ContinueArguments): ContinueResponse =
        withContext(dispatcher + CoroutineName(decryptString(24584, 588))) {
            // The lsp4j method is named continue_ because continue is a reserved word in Java.
            server.continue_(args).get()
        }

    override suspend fun next(args: NextArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24604, -586))) {
            // All the stepping requests return Unit. Waiting on get() here only confirms that the
            // delegate accepted the request.
            server.next(args).get()
        }
    }

    override suspend fun stepIn(args: StepInArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24627, 28689))) {
            server.stepIn(args).get()
        }
    }

    override suspend fun stepOut(args: StepOutArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24605, -7878))) {
            server.stepOut(args).get()
        }
    }

    override suspend fun stepBack(args: StepBackArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24594, 23001))) {
            server.stepBack(args).get()
        }
    }

    override suspend fun reverseContinue(args: ReverseContinueArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24593, -11247))) {
            server.reverseContinue(args).get()
        }
    }

    override suspend fun restartFrame(args: RestartFrameArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24631, 19818))) {
            server.restartFrame(args).get()
        }
    }

    override suspend fun gotoLine(args: GotoArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24635, -217))) {
            // goto_ carries the trailing underscore because goto is a reserved word in Java.
            server.goto_(args).get()
        }
    }

    override suspend fun pause(args: PauseArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24607, 31792))) {
            // pause follows the same blocking pattern, so it returns only after the delegate's
            // future completes.
            server.pause(args).get()
        }
    }

    // === Inspection ===

    override suspend fun stackTrace(args: StackTraceArguments): StackTraceResponse =
        withContext(dispatcher + CoroutineName(decryptString(24578, 9261))) {
            server.stackTrace(args).get()
        }

    override suspend fun scopes(args: ScopesArguments): ScopesResponse =
        withContext(dispatcher + CoroutineName(decryptString(24583, -598))) {
            server.scopes(args).get()
        }

    override suspend fun variables(args: VariablesArguments): VariablesResponse =
        withContext(dispatcher + CoroutineName(decryptString(24581, 24164))) {
            server.variables(args).get()
        }

    override suspend fun setVariable(args: SetVariableArguments): SetVariableResponse =
        withContext(dispatcher + CoroutineName(decryptString(24626, -7669))) {
            server.setVariable(args).get()
        }

    override suspend fun source(args: SourceArguments): SourceResponse =
        withContext(dispatcher + CoroutineName(decryptString(24606, -27439))) {
            server.source(args).get()
        }

    override suspend fun threads(): ThreadsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24577, 23834))) {
            // threads is the only request that takes no arguments, and it calls the delegate's
            // no-argument method.
            server.threads().get()
        }

    override suspend fun terminateThreads(args: TerminateThreadsArguments) {
        withContext(dispatcher + CoroutineName(decryptString(24601, -10930))) {
            // Even terminateThreads, which returns nothing, blocks until the delegate's future
            // completes.
            server.terminateThreads(args).get()
        }
    }

    override suspend fun modules(args: ModulesArguments): ModulesResponse =
        withContext(dispatcher + CoroutineName(decryptString(24625, 392))) {
            server.modules(args).get()
        }

    override suspend fun loadedSources(args: LoadedSourcesArguments): LoadedSourcesResponse =
        withContext(dispatcher + CoroutineName(decryptString(24596, 2303))) {
            server.loadedSources(args).get()
        }

    // === Evaluation ===

    override suspend fun evaluate(args: EvaluateArguments): EvaluateResponse =
        withContext(dispatcher + CoroutineName(decryptString(24582, -26436))) {
            // Any error the delegate reports while evaluating the expression reaches the caller as
            // the exception thrown by get().
            server.evaluate(args).get()
        }

    override suspend fun setExpression(args: SetExpressionArguments): SetExpressionResponse =
        withContext(dispatcher + CoroutineName(decryptString(24602, 2658))) {
            server.setExpression(args).get()
        }

    override suspend fun stepInTargets(args: StepInTargetsArguments): StepInTargetsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24576, 21441))) {
            server.stepInTargets(args).get()
        }

    override suspend fun gotoTargets(args: GotoTargetsArguments): GotoTargetsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24630, -631))) {
            server.gotoTargets(args).get()
        }

    override suspend fun completions(args: CompletionsArguments): CompletionsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24588, -7204))) {
            server.completions(args).get()
        }

    // === Exception Info ===

    override suspend fun exceptionInfo(args: ExceptionInfoArguments): ExceptionInfoResponse =
        withContext(dispatcher + CoroutineName(decryptString(24586, -8094))) {
            server.exceptionInfo(args).get()
        }

    override suspend fun readMemory(args: ReadMemoryArguments): ReadMemoryResponse =
        withContext(dispatcher + CoroutineName(decryptString(24632, -20821))) {
            // Memory requests and responses are passed through as lsp4j objects, with no change to
            // the data they carry.
            server.readMemory(args).get()
        }

    override suspend fun writeMemory(args: WriteMemoryArguments): WriteMemoryResponse =
        withContext(dispatcher + CoroutineName(decryptString(24597, 19607))) {
            server.writeMemory(args).get()
        }

    override suspend fun disassemble(args: DisassembleArguments): DisassembleResponse =
        withContext(dispatcher + CoroutineName(decryptString(24624, 6620))) {
            server.disassemble(args).get()
        }

    override suspend fun locations(args: LocationsArguments): LocationsResponse =
        withContext(dispatcher + CoroutineName(decryptString(24628, -27036))) {
            server.locations(args).get()
        }

    /**
     * Holds the two string tables shared by every instance of the adapter. They are filled in the
     * class's static initializer.
     */
    private companion object {
        /**
         * One raw entry per slot, written once by init and only read after that.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded names indexed like encodedStrings. Every slot starts as null and is
         * filled on the first lookup of that slot.
         */
        private val decodedStrings: Array<String?>

        // Strings are kept in length-prefixed encrypted blobs and decoded lazily on first use.
        init {
            // Fixed at 45 slots. If the blobs held more than 45 segments, strings[count++] would
            // throw ArrayIndexOutOfBoundsException during class initialization.
            val strings = arrayOfNulls<String>(45)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            // The length of the first segment is fixed here rather than read from the blob. Each
            // later length is read from the character that follows the previous segment.
            var segmentLength = 6
            // Starts at -1 because each pass first increments position, which steps over the
            // length character. On the first pass it moves to 0.
            var position = -1
            // The first blob uses this key, and the second blob switches to its own key.
            var key = 38
            // Limits the loop to exactly two blobs. The first time the end of a blob is reached
            // the flag is false and the second blob is loaded; the next time it is true and the
            // loop stops.
            var lastBlob = false
            while (true) {
                // Worked example with a made-up blob of six characters, then a character whose
                // code is 3, then three characters: the first pass reads chars 0 to 5, position
                // moves to 6, segmentLength becomes 3, the next pass moves position to 7 and reads
                // chars 7 to 9, and position 10 ends the blob.
                position++
                // An empty block unpacks to nothing.
                if (position < blobLength) {
                    // substring would throw if a length character claimed more characters than
                    // remain in the blob.
                    val chars = blob.substring(position, position + segmentLength).toCharArray()
                    var index = 0
                    do {
                        // The mask repeats every seven characters within a segment and restarts at
                        // index 0 for each new segment.
                        val mask = when (index % 7) {
                            0 -> 105
                            1 -> 75
                            2 -> 24
                            3 -> 21
                            4 -> 71
                            5 -> 127
                            else -> 26
                        }
                        // Each character is XORed with key xor mask. Applying the same XOR again
                        // restores it, so this step only changes the stored form.
                        chars[index] = (chars[index].code xor (key xor mask)).toChar()
                        index++
                    } while (index < chars.size)
                    // Segments fill slots in the order they are read, so a slot number is simply
                    // the segment's position across both blobs.
                    strings[count++] = String(chars).intern()
                }
                // Moves position onto the character that holds the next segment's length.
                position += segmentLength
                if (position < blobLength) {
                    // The character's code is the next segment's length.
                    segmentLength = blob[position].code
                } else if (!lastBlob) {
                    // Loads the second blob with its own starting length and key. Resetting
                    // position to -1 makes the next increment land on 0.
                    blob = ""
                    blobLength = blob.length
                    segmentLength = 10
                    position = -1
                    key = 46
                    lastBlob = true
                } else {
                    // Reached only after the second blob is used up, so slots that no segment
                    // filled stay null.
                    break
                }
            }
            // From here on the encoded table is only read, never written.
            encodedStrings = strings
            // Created separately so that decoding never changes the encoded entries.
            decodedStrings = arrayOfNulls(45)
        }

        private fun decryptString(id: Int, seed: Int): String {
            // XOR with 0x6013, then masking to 16 bits, gives the slot. For example, 24595 is
            // 0x6013 and maps to slot 0, and 24585 is 0x6009 and maps to 0x1A, which is 26. Any
            // result of 45 or more would throw when the arrays are indexed.
            val index = (id xor 0x6013) and 0xffff
            // Decoding runs only on the first lookup of a slot, and later calls return the cached
            // string. An empty slot returns "" without caching, so it is checked again on every
            // call.
            if (decodedStrings[index] == null) {
                // A slot that holds nothing gives an empty name.
                val chars = (encodedStrings[index] ?: return "").toCharArray()
                // The low byte of the first character, read before it is decoded, selects an
                // offset from a table of 256 entries. Because of the mask, every possible
                // character code lands on an entry.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 113
                    1 -> 178
                    2 -> 195
                    3 -> 17
                    4 -> 235
                    5 -> 15
                    6 -> 156
                    7 -> 192
                    8 -> 80
                    9 -> 203
                    10 -> 107
                    11 -> 162
                    12 -> 199
                    13 -> 56
                    14 -> 138
                    15 -> 161
                    16 -> 157
                    17 -> 109
                    18 -> 63
                    19 -> 55
                    20 -> 216
                    21 -> 190
                    22 -> 76
                    23 -> 20
                    24 -> 184
                    25 -> 61
                    26 -> 232
                    27 -> 245
                    28 -> 214
                    29 -> 126
                    30 -> 111
                    31 -> 148
                    32 -> 110
                    33 -> 207
                    34 -> 105
                    35 -> 74
                    36 -> 181
                    37 -> 185
                    38 -> 154
                    39 -> 147
                    40 -> 98
                    41 -> 137
                    42 -> 2
                    43 -> 244
                    44 -> 197
                    45 -> 240
                    46 -> 40
                    47 -> 44
                    48 -> 229
                    49 -> 43
                    50 -> 70
                    51 -> 1
                    52 -> 101
                    53 -> 191
                    54 -> 237
                    55 -> 205
                    56 -> 135
                    57 -> 228
                    58 -> 53
                    59 -> 114
                    60 -> 213
                    61 -> 248
                    62 -> 35
                    63 -> 49
                    64 -> 246
                    65 -> 30
                    66 -> 58
                    67 -> 236
                    68 -> 136
                    69 -> 38
                    70 -> 46
                    71 -> 225
                    72 -> 95
                    73 -> 121
                    74 -> 59
                    75 -> 102
                    76 -> 68
                    77 -> 129
                    78 -> 222
                    79 -> 10
                    80 -> 198
                    81 -> 194
                    82 -> 64
                    83 -> 92
                    84 -> 231
                    85 -> 128
                    86 -> 32
                    87 -> 234
                    88 -> 158
                    89 -> 5
                    90 -> 23
                    91 -> 96
                    92 -> 125
                    93 -> 252
                    94 -> 223
                    95 -> 54
                    96 -> 180
                    97 -> 171
                    98 -> 66
                    99 -> 97
                    100 -> 255
                    101 -> 149
                    102 -> 243
                    103 -> 117
                    104 -> 250
                    105 -> 176
                    106 -> 57
                    107 -> 247
                    108 -> 14
                    109 -> 217
                    110 -> 170
                    111 -> 88
                    112 -> 90
                    113 -> 179
                    114 -> 212
                    115 -> 153
                    116 -> 174
                    117 -> 196
                    118 -> 118
                    119 -> 75
                    120 -> 27
                    121 -> 19
                    122 -> 9
                    123 -> 37
                    124 -> 67
                    125 -> 112
                    126 -> 204
                    127 -> 106
                    128 -> 25
                    129 -> 39
                    130 -> 99
                    131 -> 87
                    132 -> 94
                    133 -> 130
                    134 -> 93
                    135 -> 182
                    136 -> 34
                    137 -> 166
                    138 -> 81
                    139 -> 215
                    140 -> 62
                    141 -> 45
                    142 -> 133
                    143 -> 11
                    144 -> 159
                    145 -> 193
                    146 -> 177
                    147 -> 127
                    148 -> 163
                    149 -> 100
                    150 -> 124
                    151 -> 224
                    152 -> 21
                    153 -> 0
                    154 -> 69
                    155 -> 219
                    156 -> 71
                    157 -> 160
                    158 -> 24
                    159 -> 210
                    160 -> 220
                    161 -> 52
                    162 -> 36
                    163 -> 86
                    164 -> 172
                    165 -> 104
                    166 -> 142
                    167 -> 144
                    168 -> 254
                    169 -> 189
                    170 -> 227
                    171 -> 233
                    172 -> 103
                    173 -> 116
                    174 -> 132
                    175 -> 155
                    176 -> 8
                    177 -> 7
                    178 -> 84
                    179 -> 188
                    180 -> 3
                    181 -> 139
                    182 -> 169
                    183 -> 78
                    184 -> 164
                    185 -> 22
                    186 -> 115
                    187 -> 200
                    188 -> 202
                    189 -> 73
                    190 -> 12
                    191 -> 91
                    192 -> 16
                    193 -> 82
                    194 -> 242
                    195 -> 50
                    196 -> 226
                    197 -> 140
                    198 -> 26
                    199 -> 29
                    200 -> 187
                    201 -> 175
                    202 -> 48
                    203 -> 230
                    204 -> 13
                    205 -> 221
                    206 -> 131
                    207 -> 65
                    208 -> 241
                    209 -> 123
                    210 -> 4
                    211 -> 134
                    212 -> 79
                    213 -> 51
                    214 -> 83
                    215 -> 201
                    216 -> 141
                    217 -> 85
                    218 -> 18
                    219 -> 6
                    220 -> 208
                    221 -> 218
                    222 -> 31
                    223 -> 150
                    224 -> 167
                    225 -> 152
                    226 -> 122
                    227 -> 238
                    228 -> 60
                    229 -> 41
                    230 -> 251
                    231 -> 77
                    232 -> 47
                    233 -> 183
                    234 -> 249
                    235 -> 173
                    236 -> 108
                    237 -> 72
                    238 -> 209
                    239 -> 211
                    240 -> 120
                    241 -> 186
                    242 -> 89
                    243 -> 42
                    244 -> 239
                    245 -> 33
                    246 -> 145
                    247 -> 151
                    248 -> 165
                    249 -> 119
                    250 -> 168
                    251 -> 28
                    252 -> 143
                    253 -> 253
                    254 -> 146
                    else -> 206
                }
                // The even key is the low byte of seed minus the offset, wrapped into 0..255. For
                // example, a low byte of 76 and an offset of 100 give -24, which becomes 232.
                var evenKey = (seed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd key comes from the second byte of seed. A negative seed works because of
                // the 16-bit mask: -28432 and 0xffff is 37104, and shifting right by 8 gives 144.
                var oddKey = ((seed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate keys, so each half of the string is decoded
                // by its own running key.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // Rotates the key right by three bits within a byte, then mixes in the
                        // character just decoded. So each key depends on all earlier characters of
                        // the same parity. For example, a key of 1 becomes 32 before the mix.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        // This is the same update as the even branch but on the odd key. The final
                        // and 0xff keeps the key in 0..255 even when a character code is above
                        // 255.
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stores the decoded name so that this slot is never decoded again.
                decodedStrings[index] = String(chars).intern()
            }
            // The slot cannot be null here, because the code above has either just filled it or
            // returned early.
            return decodedStrings[index]!!
        }
    }
}
