/*
 * Abstract continuation holding an optional completion, with a no-op release hook.
 */
package app.coroutine

import kotlin.coroutines.Continuation

abstract class BaseContinuation(val completion: Continuation<Any?>?) : Continuation<Any?> {
    protected open fun releaseIntercepted() {}
}
