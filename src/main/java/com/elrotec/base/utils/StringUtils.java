package com.elrotec.base.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.BinaryOperator;

/**
 * The commons-lang3 string helpers, plus the few the library adds.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * A blank value gives the default.
     */
    public static String bvl(String value, String defaultValue) {
        return isBlank(value) ? defaultValue : value;
    }

    /**
     * A null value gives the default.
     */
    public static <T> T nvl(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Like String.valueOf, but null stays null.
     */
    public static String toStrKeepNull(Object value) {
        return Objects.toString(value, null);
    }

    /**
     * Joins two strings with the separator, for Stream.reduce.
     */
    public static BinaryOperator<String> getStrReducer(String separator) {
        return (a, b) -> a + separator + b;
    }

    /**
     * Whether the string starts and ends with one of the quotes.
     */
    public static boolean surroundWithAny(String str, String... quotes) {
        return str != null && Arrays.stream(quotes).filter(Objects::nonNull)
                .anyMatch(q -> str.length() >= 2 * q.length() && str.startsWith(q) && str.endsWith(q));
    }

    /**
     * Adds the quote at either end where it is missing; a closing quote after a backslash is
     * escaped, so it does not count.
     */
    public static String surroundIfMissing(String str, String quote) {
        String opened = prependIfMissing(str, quote);
        int end = opened.length() - quote.length();
        boolean closed = end >= quote.length() && opened.endsWith(quote) && opened.charAt(end - 1) != '\\';
        return closed ? opened : opened + quote;
    }
}
