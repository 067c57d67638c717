/*
 * Result codes whose descriptions are format strings:
 * String.format(INVALID_PARAMETER.getDescription(), "userId") gives "invalid parameter: userId",
 * reported with code 1001.
 */
package com.sytenix.timclientlib.common.enums;

/**
 * 结果码; each description takes the detail through %s.
 */
public enum TResultCode {
    FAILED(1000, "failed: %s"),
    INVALID_PARAMETER(1001, "invalid parameter: %s");

    private final int code;
    private final String description;

    TResultCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
