/*
 * Narrows the base continuation so that its coroutine context is always the empty context.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class CompletionContinuation(completion: Continuation<Any?>?) : BaseContinuation(completion) {
    override val context: CoroutineContext get() = EmptyCoroutineContext
}
