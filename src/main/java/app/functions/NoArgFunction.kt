/*
 * Base for lambdas that take no arguments and return Unit.
 */
package app.functions

import kotlin.jvm.internal.Lambda

abstract class NoArgFunction protected constructor() : Lambda<Unit>(0), Function0<Unit>
