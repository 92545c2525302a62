/*
 * Computes a value once on first read, using double-checked locking on the instance itself.
 */
package app.util

import java.io.Serializable

class SynchronizedLazy<out T>(private var initializer: Function0<T>?) : Lazy<T>, Serializable {
    @Volatile private var _value: Any? = UninitializedValue
    private val lock = this

    override val value: T
        get() {
            // The volatile fast path returns without locking once a value is stored.
            val _v1 = _value
            if (_v1 !== UninitializedValue) {
                @Suppress("UNCHECKED_CAST")
                return _v1 as T
            }

            return synchronized(lock) {
                // The second check inside the lock stops two threads from both running the
                // initializer.
                val _v2 = _value
                if (_v2 !== UninitializedValue) {
                    @Suppress("UNCHECKED_CAST") (_v2 as T)
                } else {
                    val typedValue =initializer!!.invoke()
                    _value = typedValue
                    // Clearing the initializer releases whatever it captured, and it is not read
                    // again once _value is set.
                    initializer = null
                    typedValue
                }
            }
        }

    override fun isInitialized(): Boolean = _value !== UninitializedValue

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."

    /**
     * Serializing forces initialization and writes an initialized Lazy holding the value.
     */
    private fun writeReplace(): Any = lazyOf(value)
}
