package app.reflect

import java.lang.reflect.Method

/**
 * Reflective handle to Throwable's suppressed-exception support.
 */
object ThrowableReflection {

    /**
     * `Throwable.addSuppressed(Throwable)`, or null where the runtime lacks it.
     */
    @JvmField
    val addSuppressedMethod: Method? = run {
        // Only public methods are searched; the parameter check selects the single-Throwable form.
        Throwable::class.java.methods.firstOrNull {
            it.name == "addSuppressed" &&
                it.parameterTypes.size == 1 &&
                it.parameterTypes[0] == Throwable::class.java
        }
    }

    init {
        // Also probes getSuppressed; the result is not kept.
        Throwable::class.java.methods.firstOrNull { it.name == "getSuppressed" }
    }
}
