/*
 * Two-value enum of limit types; no behaviour is attached to either constant here.
 */
package com.elrotec.base.common.enums;

public enum LimitType {

    DEFAULT,
    IP,
}
