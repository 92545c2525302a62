package app.util

import java.io.Serializable

/**
 * Holds two values with value-based equality.
 */
public data class ViewportSize<out A, out B>(
        public val first: A,
        public val second: B
) : Serializable {
    /**
     * First 1 and second 2 print as "(1, 2)".
     */
    override fun toString(): String = "($first, $second)"
}
