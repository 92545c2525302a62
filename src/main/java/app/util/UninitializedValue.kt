/*
 * Declares one internal singleton object with no members.
 */
package app.util

internal object UninitializedValue
