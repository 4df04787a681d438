// Stand-in for the Salto JustinBle SDK's result codes (com.oblevex.justinmobile.sdk.common.OpResult).
package com.oblevex.justinmobile.sdk.common;

/**
 * The result codes a lock answers with, and the group each one falls in.
 */
public final class OpResult {
    public static final int AUTH_SUCCESS_ACCESS_GRANTED = 2;
    public static final int AUTH_SUCCESS_ACCESS_REJECTED = 3;
    public static final int AUTH_SUCCESS_DOOR_IN_OFFICE = 6;
    public static final int AUTH_SUCCESS_PIN_REQUIRED = 7;
    public static final int AUTH_SUCCESS_END_OFFICE = 10;
    public static final int AUTH_SUCCESS_CANCELLED_KEY = 11;
    public static final int AUTH_SUCCESS_OPENING_ROLLER = 14;
    public static final int AUTH_SUCCESS_CLOSING_ROLLER = 18;
    public static final int AUTH_SUCCESS_STOP_ROLLER = 22;
    public static final int AUTH_SUCCESS_WAIT_SECOND_CARD = 26;
    public static final int AUTH_SUCCESS_KEY_PROCESSED = 30;

    public enum Group {
        ACCEPTED,
        REJECTED,
        FAILURE
    }

    private OpResult() {
    }

    public static Group getGroup(int opResult) {
        switch (opResult) {
            case AUTH_SUCCESS_ACCESS_GRANTED:
            case AUTH_SUCCESS_DOOR_IN_OFFICE:
            case AUTH_SUCCESS_END_OFFICE:
            case AUTH_SUCCESS_OPENING_ROLLER:
            case AUTH_SUCCESS_CLOSING_ROLLER:
            case AUTH_SUCCESS_STOP_ROLLER:
            case AUTH_SUCCESS_WAIT_SECOND_CARD:
            case AUTH_SUCCESS_KEY_PROCESSED:
                return Group.ACCEPTED;
            case AUTH_SUCCESS_ACCESS_REJECTED:
            case AUTH_SUCCESS_PIN_REQUIRED:
            case AUTH_SUCCESS_CANCELLED_KEY:
                return Group.REJECTED;
            default:
                return Group.FAILURE;
        }
    }
}
