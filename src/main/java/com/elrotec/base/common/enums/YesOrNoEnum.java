/*
 * Pairs yes and no with integer codes and tests raw Integer codes against them.
 */
package com.elrotec.base.common.enums;

/**
 * <p>
 * 通用的是否枚举
 * </p>
 */
public enum YesOrNoEnum {
    /**
     * 否的状态码
     */
    NO(0),
    /**
     * 是的状态码
     */
    YES(1);

    /**
     * Integer.equals compares values, so any Integer holding 1 matches; null, 0 and 2 give false.
     */
    public static boolean isTrue(Integer intCode) {
        return YES.getCode().equals(intCode);
    }

    /**
     * Codes other than 0 and 1, and null, are neither true nor false.
     */
    public static boolean isFalse(Integer intCode) {
        return NO.getCode().equals(intCode);
    }
    /**
     * A null yesOrNoEnum throws NullPointerException; a null intCode just returns false.
     */
    public static boolean match(YesOrNoEnum yesOrNoEnum, Integer intCode) {
        return yesOrNoEnum.getCode().equals(intCode);
    }

    /**
     * 对应的数字编码
     */
    private final Integer code;

    YesOrNoEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
