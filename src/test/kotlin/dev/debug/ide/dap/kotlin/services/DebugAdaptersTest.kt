/*
 * Runs both adapters against an in-process debug adapter over two pipes. The fake adapter records
 * each request's name in requests, and the fake client records each event in received. The tests
 * read those channels to see what crossed the pipes and in what order. Requests go through server;
 * events and reverse requests go through remoteClient, the proxy the adapter side uses to reach
 * the client. launchAnswer holds back the launch response until configurationDone arrives.
 */
package dev.debug.ide.dap.kotlin.services

import java.nio.channels.Channels
import java.nio.channels.Pipe
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.debug.BreakpointEventArguments
import org.eclipse.lsp4j.debug.Capabilities
import org.eclipse.lsp4j.debug.CapabilitiesEventArguments
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.ContinueResponse
import org.eclipse.lsp4j.debug.ContinuedEventArguments
import org.eclipse.lsp4j.debug.EvaluateArguments
import org.eclipse.lsp4j.debug.EvaluateResponse
import org.eclipse.lsp4j.debug.ExitedEventArguments
import org.eclipse.lsp4j.debug.GotoArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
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
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StackTraceResponse
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.ThreadEventArguments
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** Both adapters joined by LSP4J's launcher to a small debug adapter over pipes, as a user joins them. */
class DebugAdaptersTest {
    /**
     * SupervisorJob keeps one failing handler from cancelling the other event coroutines of a
     * test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Unlimited capacity means trySend from the adapter's methods never fails or waits.
     */
    private val requests = Channel<String>(Channel.UNLIMITED)
    /**
     * Unlimited capacity means send in record never suspends a handler.
     */
    private val received = Channel<Pair<String, Any?>>(Channel.UNLIMITED)
    /**
     * All launch calls share this one future. The first launch waits until configurationDone
     * completes it, and later launches find it already done.
     */
    private val launchAnswer = CompletableFuture<Void>()

    // The debug adapter: answers requests and records their names.
    private val debugAdapter = object : IDebugProtocolServer {
        // The name is recorded as each method is called, so requests holds names in call order.
        fun <R> answer(name: String, value: R): CompletableFuture<R> =
            CompletableFuture.completedFuture(value).also { requests.trySend(name) }

        override fun initialize(args: InitializeRequestArguments) =
            answer("initialize", Capabilities().apply { supportsConfigurationDoneRequest = true })
        // Returns the pending future itself, so no launch response is sent until configurationDone
        // completes it.
        override fun launch(args: Map<String, Any>) = launchAnswer.also { requests.trySend("launch") }
        override fun configurationDone(args: ConfigurationDoneArguments) =
            answer("configurationDone", null as Void?).also { launchAnswer.complete(null) }
        override fun continue_(args: ContinueArguments) =
            answer("continue", ContinueResponse().apply { allThreadsContinued = true })
        override fun goto_(args: GotoArguments) = answer("goto", null as Void?)
        // The first test reads back this value of 3.
        override fun stackTrace(args: StackTraceArguments) =
            answer("stackTrace", StackTraceResponse().apply { totalFrames = 3 })
        // Fails with InvalidParams and the text "no name " followed by the expression, so
        // expression x gives "no name x".
        override fun evaluate(args: EvaluateArguments): CompletableFuture<EvaluateResponse> =
            CompletableFuture.failedFuture(
                ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "no name ${args.expression}", null))
            )
    }

    // The user's client: records each event and answers the reverse requests.
    private val client = object : SuspendingDebugProtocolClient {
        suspend fun record(name: String, args: Any?) = received.send(name to args)

        override suspend fun initialized() = record("initialized", null)
        override suspend fun stopped(args: StoppedEventArguments) = record("stopped", args)
        override suspend fun continued(args: ContinuedEventArguments) = record("continued", args)
        override suspend fun exited(args: ExitedEventArguments) = record("exited", args)
        override suspend fun terminated(args: TerminatedEventArguments?) = record("terminated", args)
        override suspend fun thread(args: ThreadEventArguments) = record("thread", args)
        override suspend fun outputEvent(args: OutputEventArguments) = record("output", args)
        override suspend fun breakpoint(args: BreakpointEventArguments) = record("breakpoint", args)
        override suspend fun moduleEvent(args: ModuleEventArguments) = record("module", args)
        override suspend fun loadedSource(args: LoadedSourceEventArguments) = record("loadedSource", args)
        override suspend fun processEvent(args: ProcessEventArguments) = record("process", args)
        override suspend fun capabilities(args: CapabilitiesEventArguments) = record("capabilities", args)
        override suspend fun progressStart(args: ProgressStartEventArguments) = record("progressStart", args)
        override suspend fun progressUpdate(args: ProgressUpdateEventArguments) = record("progressUpdate", args)
        override suspend fun progressEnd(args: ProgressEndEventArguments) = record("progressEnd", args)
        override suspend fun invalidated(args: InvalidatedEventArguments) = record("invalidated", args)
        override suspend fun memory(args: MemoryEventArguments) = record("memory", args)
        // Answers with the number of command arguments as processId, so ("python3", "main.py")
        // gives 2.
        override suspend fun runInTerminal(args: RunInTerminalRequestArguments) =
            RunInTerminalResponse().apply { processId = args.args.size }
        override suspend fun startDebugging(args: StartDebuggingRequestArguments) = record("startDebugging", args)
    }

    /**
     * One pipe per direction: toAdapter carries what the client side writes, and toClient carries
     * what the adapter side writes.
     */
    private val toAdapter = Pipe.open()
    private val toClient = Pipe.open()
    private val remoteClient: IDebugProtocolClient
    private val server: DebugProtocolServerAdapter<IDebugProtocolServer>

    init {
        // The adapter side reads toAdapter and writes toClient; the client side built below does
        // the reverse.
        val adapterSide = DSPLauncher.createServerLauncher(
            debugAdapter, Channels.newInputStream(toAdapter.source()), Channels.newOutputStream(toClient.sink())
        )
        adapterSide.startListening()
        // Calls on this proxy are sent to the client side as events or reverse requests.
        remoteClient = adapterSide.remoteProxy
        // Dispatchers.Default can run events in parallel, which is why the event test compares
        // names as a set rather than a sequence.
        val clientSide = DSPLauncher.createClientLauncher(
            DebugProtocolClientAdapter(client, scope, Dispatchers.Default),
            Channels.newInputStream(toClient.source()), Channels.newOutputStream(toAdapter.sink())
        )
        clientSide.startListening()
        server = DebugProtocolServerAdapter(clientSide.remoteProxy, scope, Dispatchers.IO)
    }

    @AfterEach
    fun close() {
        // Cancels pending coroutines first. Closing the sinks then ends both pipes' streams, so
        // the two listeners stop reading.
        scope.cancel()
        toAdapter.sink().close()
        toClient.sink().close()
    }

    /**
     * Without the timeout, a missing message would block runBlocking forever; after 10 seconds
     * withTimeout throws and the test fails.
     */
    private fun test(block: suspend () -> Unit) = runBlocking { withTimeout(10_000) { block() } }

    @Test
    fun `requests are suspend calls that return the response`() = test {
        assertEquals(true, server.initialize(InitializeRequestArguments()).supportsConfigurationDoneRequest)
        assertEquals(true, server.continueExecution(ContinueArguments()).allThreadsContinued)
        server.gotoLocation(GotoArguments())
        assertEquals(3, server.stackTrace(StackTraceArguments()).totalFrames)
        // Reading exactly four names checks both that each call reached the adapter and that they
        // arrived in order.
        assertEquals(listOf("initialize", "continue", "goto", "stackTrace"), List(4) { requests.receive() })
    }

    @Test
    fun `launch returns before the debug adapter answers it`() = test {
        server.launch(mapOf("program" to "main.py"))
        assertEquals("launch", requests.receive())
        // Shows that the call returned while the launch response was still held back.
        assertFalse(launchAnswer.isDone)
        server.configurationDone(ConfigurationDoneArguments())
        assertEquals("configurationDone", requests.receive())
        // The launch request is sent before the call returns, so the next request never overtakes it.
        repeat(50) {
            // After the first round launchAnswer is already done, so these launches are answered
            // at once and only their order is checked.
            server.launch(mapOf("program" to "main.py"))
            server.configurationDone(ConfigurationDoneArguments())
            assertEquals(listOf("launch", "configurationDone"), List(2) { requests.receive() })
        }
    }

    @Test
    fun `an error response is thrown from the suspend call`() = test {
        // assertThrows takes a plain function, so the suspend call runs in its own runBlocking
        // inside it.
        val error = assertThrows(ResponseErrorException::class.java) {
            runBlocking { server.evaluate(EvaluateArguments().apply { expression = "x" }) }
        }
        // The message is the ResponseError's text built by the fake adapter from the expression
        // "x".
        assertEquals("no name x", error.message)
    }

    @Test
    fun `each event reaches the suspending client, terminated also with no body`() = test {
        remoteClient.initialized()
        remoteClient.stopped(StoppedEventArguments())
        remoteClient.continued(ContinuedEventArguments())
        remoteClient.exited(ExitedEventArguments())
        remoteClient.terminated(null)
        remoteClient.thread(ThreadEventArguments())
        remoteClient.output(OutputEventArguments())
        remoteClient.breakpoint(BreakpointEventArguments())
        remoteClient.module(ModuleEventArguments())
        remoteClient.loadedSource(LoadedSourceEventArguments())
        remoteClient.process(ProcessEventArguments())
        remoteClient.capabilities(CapabilitiesEventArguments())
        remoteClient.progressStart(ProgressStartEventArguments())
        remoteClient.progressUpdate(ProgressUpdateEventArguments())
        remoteClient.progressEnd(ProgressEndEventArguments())
        remoteClient.invalidated(InvalidatedEventArguments())
        remoteClient.memory(MemoryEventArguments())
        // Exactly 17 records are read, one per event sent, so a missing event makes the timeout
        // fail the test. toMap keys them by name because their order varies.
        val events = List(17) { received.receive() }.toMap()
        assertEquals(
            setOf(
                "initialized", "stopped", "continued", "exited", "terminated", "thread", "output", "breakpoint",
                "module", "loadedSource", "process", "capabilities", "progressStart", "progressUpdate",
                "progressEnd", "invalidated", "memory"
            ),
            events.keys
        )
        // The set check above shows the key is present, so null here means the body-less event
        // reached the client with a null argument.
        assertNull(events["terminated"])
    }

    @Test
    fun `reverse requests are answered from the suspending client`() = test {
        // Two command arguments make the client answer with processId 2.
        val response = remoteClient.runInTerminal(RunInTerminalRequestArguments().apply { args = arrayOf("python3", "main.py") })
        assertEquals(2, response.get(5, TimeUnit.SECONDS).processId)
        // get waits for the response; the record that follows shows that the client method ran.
        remoteClient.startDebugging(StartDebuggingRequestArguments()).get(5, TimeUnit.SECONDS)
        assertEquals("startDebugging", received.receive().first)
    }
}
