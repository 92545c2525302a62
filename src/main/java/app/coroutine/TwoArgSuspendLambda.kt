/*
 * Gives two-argument suspend lambdas arity 2 and lambda-style rendering, inheriting
 * InterceptingContinuation's context and cached interceptor wrapping.
 */
package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

// Base of two-argument suspend lambdas built on InterceptingContinuation.

abstract class TwoArgSuspendLambda(
    completion: Continuation<Any?>?,
) : InterceptingContinuation(completion), FunctionBase<Any?> {

    override val arity: Int = 2

    override fun toString(): String {
        // A null completion selects Reflection's lambda rendering; otherwise the parent's.
        return if (completion == null) {
            Reflection.renderLambdaToString(this)
        } else {
            super.toString()
        }
    }
}
