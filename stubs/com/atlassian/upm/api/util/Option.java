/* Stand-in for UPM's Option: a value that may be absent (some / none). */
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Option<T> {

    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /** @throws NullPointerException for a null value (use none()) */
    public static <T> Option<T> some(T value) {
        return new Option<>(Objects.requireNonNull(value, "Option.some(null)"));
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    /** @throws NoSuchElementException on none() */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option.none() has no value");
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && Objects.equals(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
