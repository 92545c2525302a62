/*
 * Singleton continuation standing for one already complete: reading its context or resuming it
 * throws IllegalStateException through error().
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

object InterceptedContinuationReleasedMarker : Continuation<Any?> {
    val UNSAFE_RELEASED_REFERENCE: Continuation<Any?> get() = this
    override val context: CoroutineContext get() = error("This continuation is already complete")
    override fun resumeWith(result: Result<Any?>) = error("This continuation is already complete")
}
