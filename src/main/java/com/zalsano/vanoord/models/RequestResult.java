/*
 * Status starts as OK, so a task that never calls setStatus reports success.
 */
package com.zalsano.vanoord.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Outcome of a request task: its status, OK until a task sets another, and the values the server
 * answered with.
 */
public class RequestResult {

    public enum Status {
        OK, ERROR, NEED_AUTH
    }

    private Status status = Status.OK;
    private final Map<String, String> response = new HashMap<>();

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Uses HashMap.put, so a second value for the same key replaces the first, and null keys and
     * values are accepted.
     */
    public void setResponse(String key, String value) {
        response.put(key, value);
    }
}
