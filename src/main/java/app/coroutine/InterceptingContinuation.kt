package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

// Continuation that carries its own coroutine context and caches the
// interceptor-wrapped form of itself.

abstract class InterceptingContinuation : BaseContinuation {

    private val _context: CoroutineContext?
    @Transient
    private var intercepted: Continuation<Any?>? = null

    /**
     * The context is taken from completion, so a null completion leaves the context null.
     */
    constructor(completion: Continuation<Any?>?) : this(completion, completion?.context)
    constructor(completion: Continuation<Any?>?, context: CoroutineContext?) : super(completion) {
        _context = context
    }

    /**
     * Throws if the continuation was built without a context.
     */
    override val context: CoroutineContext get() = _context!!

    /** Wraps this continuation with the context's interceptor once and caches the result (or this itself). */
    fun intercepted(): Continuation<Any?> {
        // Once released, the cached marker is returned rather than a fresh wrapper.
        return intercepted
            ?: (context[ContinuationInterceptor]?.interceptContinuation(this) ?: this)
                .also { intercepted = it }
    }

    override fun releaseIntercepted() {
        val i = intercepted
        // When no interceptor wrapped it, the cached value is this itself, and there is nothing to
        // release.
        if (i != null && i !== this) {
            context[ContinuationInterceptor]!!.releaseInterceptedContinuation(i)
        }
        // Mark as released.
        intercepted = InterceptedContinuationReleasedMarker.UNSAFE_RELEASED_REFERENCE
    }
}
