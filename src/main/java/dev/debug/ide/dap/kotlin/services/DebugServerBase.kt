package dev.debug.ide.dap.kotlin.services

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * Base of the server adapters: the wrapped server, the scope of requests sent without waiting
 * and the dispatcher that every request runs on.
 */
abstract class DebugServerBase<T>(
    protected val delegate: T,
    protected val serverScope: CoroutineScope,
    protected val dispatcher: CoroutineDispatcher
)
