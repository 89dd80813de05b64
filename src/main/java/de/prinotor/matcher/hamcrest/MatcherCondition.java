/*
 * Thin subclass of AssertJ's HamcrestCondition that adds a static factory, so a Hamcrest matcher
 * can be used wherever an AssertJ Condition is accepted.
 */
package de.prinotor.matcher.hamcrest;

import org.assertj.core.api.HamcrestCondition;
import org.hamcrest.Matcher;

/**
 * An AssertJ condition that holds when a Hamcrest matcher matches (AssertJ's HamcrestCondition).
 *
 * @param <T> the type of the tested value
 */
public class MatcherCondition<T> extends HamcrestCondition<T> {

    public MatcherCondition(final Matcher<? extends T> matcher) {
        super(matcher);
    }

    /**
     * @param matcher the Hamcrest matcher
     * @param <T>     the type of the tested value
     * @return a condition that holds when the matcher matches
     */
    public static <T> MatcherCondition<T> of(final Matcher<? extends T> matcher) {
        // Same as the constructor; the diamond lets T be inferred at the call site.
        return new MatcherCondition<>(matcher);
    }
}
