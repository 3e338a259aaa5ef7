/*
 * Holds the two status fields that every backend reply shares; subclass beans add their own
 * payload.
 */
package com.raltelio.mirrors.bean;

/**
 * Common part of every backend reply: errorCode ("OK" on success, see Request_Value) and
 * errorMessage. Gson fills both; either stays null when the reply does not carry it.
 */
public class ResponseBean {
    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
