package com.elrotec.base.utils;

import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Optional流式执行工具类
 *
 * <pre><code class="lang-java">{@code
 * Map<String, String> map = returnMap();
 * ifNotEmpty(map, m -> m.put("key", "value"));
 * Optional.ofNullable(map)
 *         .ifPresent(m -> m.put("key", "value"));
 * }</code>
 * </pre>
 */
public final class OptionalUtil
{

    /**
     * Tool method to check if an object is an empty collection
     *
     * @param collection Collection object
     * @return boolean whether it is the result
     */
    private static boolean isEmptyCollection(Object collection) {
        // Only Collection is checked. An empty Map, array or String counts as not empty, so
        // ifNotEmpty still runs its action on them.
        if (Objects.isNull(collection)) {
            return true;
        }
        if (collection instanceof Collection<?> col) {
            return col.isEmpty();
        }
        return false;
    }

    /**
     * This is the no-op branch, so the public helpers run their action only when the condition
     * holds.
     */
    private static <T> Consumer<T> emptyConsumer() {
        return t -> {
        };
    }

    /**
     * Traverse consumption if the object is not empty, do nothing if the object is null or the collection is empty
     *
     * @param collection The element to consume
     * @param action     Consumption of non-empty elements
     */
    public static <T> void ifNotEmpty(T collection, Consumer<T> action) {
        // The action receives the original object, which is never null here.
        consume(!isEmptyCollection(collection), collection, action, emptyConsumer());
    }

    /**
     * Traverse consumption if the object is null or an empty collection, do nothing otherwise
     *
     * @param collection The element to consume
     * @param action     Consumption of empty elements
     */
    public static <T> void ifEmpty(T collection, Consumer<T> action) {
        // The action receives the null or empty collection itself, so it must cope with null.
        consume(isEmptyCollection(collection), collection, action, emptyConsumer());
    }

    /**
     * Traverse consumption if the object is null
     *
     * @param value  The element to consume
     * @param action Consumption of right elements
     */
    public static <T> void ifNull(T value, Consumer<T> action) {
        // The action is only ever handed null, so it is useful for side effects only.
        consume(Objects.isNull(value), value, action, emptyConsumer());
    }

    /**
     * Throw exception if isTrue is true
     *
     * @param isTrue    Conditional judgment condition
     * @param exception The exception object to be thrown must be an instance of RuntimeException or its subclasses
     */
    public static <T extends RuntimeException> void trueThrowRuntime(boolean isTrue, T exception) {
        // The caller builds the exception before this check, so its construction cost is paid even
        // when isTrue is false.
        if (isTrue) {
            throw exception;
        }
    }

    /**
     * Throw exception if isTrue is true
     *
     * @param isTrue    Conditional judgment condition
     * @param exception The exception object to be thrown must be an instance of Checked Exception or its subclasses
     * @throws T the given exception when isTrue is true
     */
    public static <T extends Throwable> void trueThrowable(boolean isTrue, T exception) throws T {
        // Because T is generic, callers declare only the concrete checked type they pass, not
        // Throwable.
        if (isTrue) {
            throw exception;
        }
    }

    /**
     * Traverse consumption if the object is not false
     *
     * @param isTrue    Conditional judgment condition
     * @param value     The element to consume
     * @param trueToDo  Consumption of correct elements
     */
    public static <T> void trueConsume(boolean isTrue, T value, Consumer<T> trueToDo) { consume(isTrue, value, trueToDo, emptyConsumer());}

    /**
     * Traverse consumption if the object is not false
     *
     * @param isTrue   Conditional judgment condition
     * @param trueToDo Consumption of correct elements
     */
    public static <T> void trueConsume(boolean isTrue, Consumer<T> trueToDo) {
        // The action is always given null.
        trueConsume(isTrue, null, trueToDo);
    }

    /**
     * Consumption of elements
     *
     * @param isTrue    Conditional judgment condition
     * @param value     The element to consume
     * @param trueToDo  Execution of the consumption method (if the condition is met)
     * @param falseToDo Implementation of the consumption method (if conditions are not met)
     */
    public static <T> void consume(boolean isTrue, T value, Consumer<T> trueToDo, Consumer<T> falseToDo) {
        // Exactly one consumer runs, and the one chosen must not be null.
        if (isTrue) {
            trueToDo.accept(value);
        } else {
            falseToDo.accept(value);
        }
    }

    private OptionalUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
