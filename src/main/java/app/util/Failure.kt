package app.util

import java.io.Serializable

/**
 * Wraps the exception of a failed outcome.
 */
public data class Failure(
        @JvmField
        public val exception: Throwable
) : Serializable {
    /**
     * Prints as "Failure(" plus the exception's own text and ")".
     */
    override fun toString(): String = "Failure($exception)"
}
