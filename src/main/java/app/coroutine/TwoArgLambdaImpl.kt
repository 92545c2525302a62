package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

// Base of two-argument suspend lambdas built on CompletionContinuation.

abstract class TwoArgLambdaImpl(
    completion: Continuation<Any?>?,
) : CompletionContinuation(completion), FunctionBase<Any?> {

    /**
     * Fixed at 2 for every subclass; reported through FunctionBase.
     */
    override val arity: Int = 2

    /**
     * Renders as a lambda when there is no completion; otherwise falls back
     * to CompletionContinuation's rendering.
     */
    override fun toString(): String {
        // A null completion means no caller continuation is attached yet.
        return if (completion == null) {
            Reflection.renderLambdaToString(this)
        } else {
            super.toString()
        }
    }
}
