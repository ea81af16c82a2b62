/*
 * Defines status constants, each carrying a numeric code string, and resolves a code string back
 * to its constant.
 */
package com.elrotec.base.common.enums;

import java.util.Arrays;
import java.util.Optional;

/**
 * <p>
 *  状态 枚举
 * </p>
 */
public enum StatusCodes {
    /**
     * 初始化      0
     */
    INIT("0"),

    /**
     * 已创建 1
     */
    CREATED("1"),

    /**
     * 执行中 3
     */
    RUNNING("3"),

    /**
     * 正常 4
     */
    NORMAL("4"),
    /**
     * 失败 6
     */
    FAIL("6"),
    /**
     * 程序出错 7
     */
    ERROR("7"),
    /**
     * 已停用 9
     */
    DISABLED("9");

    /**
     * 值
     */
    private final String value;

    StatusCodes(String val) {
        this.value = val;
    }

    /**
     * Scans every constant in order with the stored value on the left of equals. A null code gives
     * empty rather than throwing, and so do unused codes such as "2", "5" or "8".
     */
    public static Optional<StatusCodes> getByCode(String code) {
        return Arrays.stream(StatusCodes.values())
                .filter(status -> status.getValue().equals(code))
                .findFirst();
    }

    public String getValue() {
        return value;
    }
}
