/*
 * Wraps callbacks so that any Exception they throw is swallowed: runnables and consumers simply
 * stop, while suppliers and functions yield null in its place. Only Exception is caught, so an
 * Error still propagates.
 */
package com.elrotec.base.utils;

import com.elrotec.base.common.exception.OdinServiceException;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * 函数式接口工具
 */
public final class FunctionUtil {
    /**
     * 抛异常时忽略异常
     *
     * @param voidFunction 函数
     */
    public static void suppressThrow(Runnable voidFunction) {
        try {
            voidFunction.run();
        } catch (Exception ignored) {
            //ignored
        }
    }

    /**
     * 抛异常时忽略异常
     *
     * @param consumer 函数
     * @return 包装后的函数
     */
    public static <T> Consumer<T> suppressThrow(Consumer<T> consumer) {
        // The consumer runs only when the returned wrapper is called, so exceptions are swallowed
        // on each call, not here.
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception ignored) {
                //ignored
            }
        };
    }

    /**
     * 抛异常时返回null
     *
     * @param supplier 函数
     * @return 执行结果
     */
    public static <T> T nullOnThrow(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 抛异常时返回null
     *
     * @param function 函数
     * @return 执行结果
     */
    public static <T, R> Function<T, R> nullOnThrow(Function<T, R> function) {
        // A null from the wrapper is ambiguous: it comes both from a failing call and from a
        // function that returned null.
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception ignored) {
                return null;
            }
        };
    }

    /**
     * Demonstrates suppressThrow: the thrown exception is swallowed and main returns normally.
     */
    public static void main(String[] args) {
        suppressThrow(() -> {
            throw new OdinServiceException("test");
        });
    }

    private FunctionUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
