/*
 * Walks a path through the argument array of a recorded call using reflection. resolve splits the
 * path and either picks a parameter by a leading number or tries the whole path on each parameter
 * in turn. resolveFrom then applies the remaining segments one by one through step, unwrapping
 * Holder values after each step. A null anywhere counts as no match and is reported as
 * IllegalArgumentException; the name-first search relies on that exception to move on to the next
 * parameter.
 */
package de.prinotor.puppetry.controller;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import javax.xml.ws.Holder;

/**
 * Resolves a path into the Java parameters of a recorded call, e.g. "0/cardHandle" or
 * "context.mandantId". Segments are separated by '/' or '.'. A number selects a parameter, list or
 * array element; a name selects a bean property, a public field or a map entry. A first segment
 * that is a name is looked up in every parameter in turn. Holders are unwrapped.
 */
public final class ParameterValueResolver {

    /**
     * Only static methods; no instances.
     */
    private ParameterValueResolver() {
    }

    /**
     * @throws IllegalArgumentException if the path selects nothing or a null value
     */
    public static Object resolve(String path, Object[] parameters) {
        if (path == null || parameters == null) {
            throw new IllegalArgumentException("No path or no parameters to resolve [" + path + "]");
        }
        // Strips leading separators and splits on each one; "/0/cardHandle" becomes ["0",
        // "cardHandle"], trailing separators are dropped, and an empty path leaves [""], which is
        // rejected below.
        final String[] segments = path.replaceFirst("^[/.]+", "").split("[/.]");
        if (segments.length == 0 || segments[0].isEmpty()) {
            throw new IllegalArgumentException("Empty parameter path [" + path + "]");
        }

        // A numeric first segment fixes the parameter and the walk starts at segment 1; for
        // "0/cardHandle", parameter 0 is read for cardHandle.
        if (isIndex(segments[0])) {
            return resolve(path, parameters, Integer.parseInt(segments[0]), segments);
        }
        // The whole path, including its first segment, is tried on each parameter in order;
        // "context.mandantId" calls getContext on the first parameter that has one. The first
        // success wins, and only IllegalArgumentException is swallowed.
        for (Object parameter : parameters) {
            try {
                return resolveFrom(path, unwrap(parameter), segments, 0);
            } catch (IllegalArgumentException e) {
                // try the next parameter
            }
        }
        throw new IllegalArgumentException("No parameter has the path [" + path + "]");
    }

    private static Object resolve(String path, Object[] parameters, int index, String[] segments) {
        // The index is checked against the argument count, so "3/x" with three parameters fails
        // here.
        if (index < 0 || index >= parameters.length) {
            throw new IllegalArgumentException("No parameter " + index + " for path [" + path + "]");
        }
        return resolveFrom(path, unwrap(parameters[index]), segments, 1);
    }

    private static Object resolveFrom(String path, Object value, String[] segments, int first) {
        Object current = value;
        for (int i = first; i < segments.length; i++) {
            // A null partway through stops the walk and is reported the same way as a null result,
            // instead of failing with NullPointerException.
            if (current == null) {
                break;
            }
            current = unwrap(step(path, current, segments[i]));
        }
        if (current == null) {
            throw new IllegalArgumentException("The path [" + path + "] selects no value");
        }
        return current;
    }

    private static Object step(String path, Object current, String segment) {
        if (isIndex(segment)) {
            // A digit run too long for int makes parseInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            final int index = Integer.parseInt(segment);
            // Indexes work only on lists and arrays and must be below their size; a numeric
            // segment applied to a Map or bean fails.
            if (current instanceof List && index < ((List<?>) current).size()) {
                return ((List<?>) current).get(index);
            }
            if (current.getClass().isArray() && index < Array.getLength(current)) {
                return Array.get(current, index);
            }
            throw new IllegalArgumentException("No element " + segment + " for path [" + path + "]");
        }
        if (current instanceof Map) {
            // A missing key yields null, which resolveFrom reports as selecting no value.
            return ((Map<?, ?>) current).get(segment);
        }
        // Builds the accessor name, e.g. "cardHandle" gives getCardHandle, then isCardHandle;
        // getMethod finds public methods only.
        final String suffix = Character.toUpperCase(segment.charAt(0)) + segment.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                final Method getter = current.getClass().getMethod(prefix + suffix);
                return getter.invoke(current);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (IllegalAccessException | InvocationTargetException e) {
                // An exception thrown inside the getter is wrapped, so the name-first search in
                // resolve moves on to the next parameter.
                throw new IllegalArgumentException("Cannot read [" + segment + "] for path [" + path + "]", e);
            }
        }
        try {
            // Public fields are the last resort, after both getter forms are missing.
            final Field field = current.getClass().getField(segment);
            return field.get(current);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("No property [" + segment + "] for path [" + path + "]", e);
        }
    }

    private static Object unwrap(Object value) {
        // Unwraps a single Holder level; a non-Holder value, including null, is returned as is.
        return value instanceof Holder ? ((Holder<?>) value).value : value;
    }

    private static boolean isIndex(String segment) {
        // Digits only, so "-1" is not an index and is treated as a property name.
        return segment.matches("\\d+");
    }
}
