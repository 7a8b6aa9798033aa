/*
 * Runs a Python program under debugpy's adapter, which is started as a child process that speaks
 * the protocol over its standard input and output. main wires PrintingClient to LSP4J through
 * DebugProtocolClientAdapter and wraps the remote proxy in DebugProtocolServerAdapter. It then
 * sends initialize, launch, setBreakpoints and configurationDone in that order. PrintingClient
 * shares three fields with main: server, which it uses to inspect and resume each stop, and two
 * deferreds that let main wait for the initialized and terminated events.
 */
package dev.debug.example

import dev.debug.ide.dap.kotlin.services.DebugProtocolClientAdapter
import dev.debug.ide.dap.kotlin.services.DebugProtocolServerAdapter
import dev.debug.ide.dap.kotlin.services.SuspendingDebugProtocolClient
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments
import org.eclipse.lsp4j.debug.ContinueArguments
import org.eclipse.lsp4j.debug.DisconnectArguments
import org.eclipse.lsp4j.debug.InitializeRequestArguments
import org.eclipse.lsp4j.debug.OutputEventArguments
import org.eclipse.lsp4j.debug.OutputEventArgumentsCategory
import org.eclipse.lsp4j.debug.RunInTerminalRequestArguments
import org.eclipse.lsp4j.debug.RunInTerminalResponse
import org.eclipse.lsp4j.debug.ScopesArguments
import org.eclipse.lsp4j.debug.SetBreakpointsArguments
import org.eclipse.lsp4j.debug.Source
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.eclipse.lsp4j.debug.StackTraceArguments
import org.eclipse.lsp4j.debug.StartDebuggingRequestArguments
import org.eclipse.lsp4j.debug.StoppedEventArguments
import org.eclipse.lsp4j.debug.TerminatedEventArguments
import org.eclipse.lsp4j.debug.VariablesArguments
import org.eclipse.lsp4j.debug.launch.DSPLauncher
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer

// Example: drives debugpy through both adapters, printing each stop, the program's output and the end.
// Its events run one at a time in the order they come, so the pieces of an output line stay in order.
class PrintingClient : SuspendingDebugProtocolClient {
    /**
     * main sets this before sending configurationDone, so it is assigned before any stopped event
     * can arrive. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var server: DebugProtocolServerAdapter<IDebugProtocolServer>
    val initialized = CompletableDeferred<Unit>()
    val terminated = CompletableDeferred<Unit>()

    override suspend fun initialized() {
        initialized.complete(Unit)
    }

    override suspend fun stopped(args: StoppedEventArguments) {
        // Takes the top frame of the stopped thread; first() throws NoSuchElementException if the
        // adapter returns no frames.
        val frame = server.stackTrace(StackTraceArguments().apply { threadId = args.threadId }).stackFrames.first()
        println("stopped (${args.reason}) in ${frame.name} at line ${frame.line}")
        // Only the first scope of that frame is listed.
        val locals = server.scopes(ScopesArguments().apply { frameId = frame.id }).scopes.first()
        for (variable in server.variables(VariablesArguments().apply { variablesReference = locals.variablesReference }).variables) {
            println("    ${variable.name} = ${variable.value}")
        }
        // Without this the thread stays paused, no terminated event comes, and main waits forever
        // on terminated.
        server.continueExecution(ContinueArguments().apply { threadId = args.threadId })
    }

    override suspend fun outputEvent(args: OutputEventArguments) {
        // Uses print rather than println because the text carries its own line ends and one line
        // may arrive in several pieces. Output of every other category is dropped.
        if (args.category == OutputEventArgumentsCategory.STDOUT) print(args.output)
    }

    override suspend fun terminated(args: TerminatedEventArguments?) {
        println("terminated")
        terminated.complete(Unit)
    }

    override suspend fun runInTerminal(args: RunInTerminalRequestArguments): RunInTerminalResponse =
        throw UnsupportedOperationException("runInTerminal")

    override suspend fun startDebugging(args: StartDebuggingRequestArguments) =
        throw UnsupportedOperationException("startDebugging")
}

fun main(args: Array<String>) {
    // Both the program path and a breakpoint line are required; exit status 2 marks a usage error.
    if (args.size < 2) {
        System.err.println("usage: DebugpyExample <program.py> <breakpoint line>")
        exitProcess(2)
    }
    // The same absolute path goes to launch and to the breakpoint's source, so both name one file.
    val program = File(args[0]).absolutePath
    val adapterProcess = ProcessBuilder("/usr/bin/python3", "-m", "debugpy.adapter")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // SupervisorJob keeps one failed event coroutine from cancelling the others or the requests.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val client = PrintingClient()
    // The one-at-a-time dispatcher is what gives the ordering the class comment relies on. The
    // launcher reads the adapter's stdout and writes to its stdin.
    val launcher = DSPLauncher.createClientLauncher(
        DebugProtocolClientAdapter(client, scope, Dispatchers.Default.limitedParallelism(1)), adapterProcess.inputStream, adapterProcess.outputStream
    )
    launcher.startListening()
    val server = DebugProtocolServerAdapter(launcher.remoteProxy, scope, Dispatchers.IO)
    client.server = server
    runBlocking {
        // With linesStartAt1, the line given on the command line is taken as counted from 1, as an
        // editor shows it.
        server.initialize(InitializeRequestArguments().apply { adapterID = "debugpy"; linesStartAt1 = true })
        // Returns once the request is sent, without waiting for its answer. The code can therefore
        // go on to wait for initialized and send configurationDone even if the adapter answers
        // launch only after that.
        server.launch(mapOf("program" to program, "console" to "internalConsole"))
        // Breakpoints are sent only after the adapter signals initialized, and configurationDone
        // follows them, so the program does not start before the breakpoint is set.
        client.initialized.await()
        server.setBreakpoints(SetBreakpointsArguments().apply {
            source = Source().apply { path = program }
            // toInt throws NumberFormatException if the second argument is not a whole number.
            breakpoints = arrayOf(SourceBreakpoint().apply { line = args[1].toInt() })
        })
        server.configurationDone(ConfigurationDoneArguments())
        // Completed by PrintingClient.terminated once the program ends.
        client.terminated.await()
        server.disconnect(DisconnectArguments())
    }
    // The adapter process is stopped only after disconnect has been answered.
    adapterProcess.destroy()
    exitProcess(0)
}
