package com.albedor.android.girders.core.network.http.model;

/**
 * The outcome of an HTTP request: its parsed body, a JSONObject for JSON bodies.
 */
public class Response {
    private final Object responseObject;

    public Response(Object responseObject) {
        this.responseObject = responseObject;
    }

    public Object getResponseObject() {
        return responseObject;
    }
}
