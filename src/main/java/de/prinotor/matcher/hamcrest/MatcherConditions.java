/*
 * Static entry points that build MatcherConditions. Both names end in MatcherCondition.of, so
 * either can be chosen to read naturally in an assertion.
 */
package de.prinotor.matcher.hamcrest;

import org.hamcrest.Matcher;

/**
 * Factory of {@link MatcherCondition}s (AssertJ conditions from Hamcrest matchers).
 */
public enum MatcherConditions {
    /**
     * No constants: the enum only holds static methods.
     */
    ;

    /**
     * @param matcher the Hamcrest matcher
     * @param <T>     the type of the tested value
     * @return a condition that holds when the matcher matches
     */
    public static <T> MatcherCondition<T> matching(final Matcher<? extends T> matcher) {
        return MatcherCondition.of(matcher);
    }

    /**
     * Same as {@link #matching(Matcher)}.
     */
    public static <T> MatcherCondition<T> toMatch(final Matcher<? extends T> matcher) {
        return matching(matcher);
    }
}
