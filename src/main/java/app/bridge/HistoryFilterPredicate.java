/*
 * Adapts a Kotlin one-argument function into a java.util.function.Predicate so it can drive
 * Collection.removeIf. Both modes cast the result to Boolean and unbox it.
 */
package app.bridge;

import com.jaltanex.browser.MainActivity;

import kotlin.jvm.functions.Function1;

import java.util.function.Predicate;

public final class HistoryFilterPredicate implements Predicate {
    public final int mode;
    public final Function1 predicate;

    public HistoryFilterPredicate(Function1 predicate, int mode) {
        this.mode = mode;
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object obj) {
        Function1 predicate = this.predicate;
        switch (this.mode) {
            case 0:
                // A result that is null or not a Boolean throws here, which aborts the removeIf
                // call in progress.
                return ((Boolean) predicate.invoke(obj)).booleanValue();
            default:
                return ((Boolean) predicate.invoke(obj)).booleanValue();
        }
    }
}
