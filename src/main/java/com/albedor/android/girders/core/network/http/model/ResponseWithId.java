package com.albedor.android.girders.core.network.http.model;

/**
 * A response tagged with the id of the request it answers; the body is the wrapped response's.
 */
public class ResponseWithId extends Response {
    private final String id;
    private final Response wrappedResponse;

    public ResponseWithId(String id, Response wrappedResponse) {
        super(null);
        this.id = id;
        this.wrappedResponse = wrappedResponse;
    }

    public String getId() {
        return id;
    }

    public Response getWrappedResponse() {
        return wrappedResponse;
    }

    @Override
    public Object getResponseObject() {
        return wrappedResponse.getResponseObject();
    }
}
