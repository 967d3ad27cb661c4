/*
 * Adapts a raw network Response into a typed result for another FutureCallback. The wrapped JSON
 * is read once for the shared result field and, unless that field reports failure, is parsed again
 * into the requested class. Transport errors reach the caller only as a generic localized message.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment.paymit_integration;

import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.GeneralResponseModel;

import org.json.JSONObject;

public class PaymitResponseHandler implements FutureCallback<Response> {

    private FutureCallback callback;
    private Gson gson;
    /**
     * Raw type: the caller's callback receives whatever Gson builds for this class, with no
     * compile-time type check.
     */
    private Class responseClass;

    public PaymitResponseHandler(FutureCallback callback, Class responseClass) {
        this.callback = callback;
        this.responseClass = responseClass;
        this.gson = new Gson();
    }

    @Override
    public void onSuccess(Response response) {
        JSONObject responseJson = extractResponseJsonObject(response);
        GeneralResponseModel generalResponse = gson.fromJson(responseJson.toString(), GeneralResponseModel.class);

        // Any result value other than RESULT_STATUS_NOT_OK counts as success.
        if (generalResponse.getResult().equals(GeneralResponseModel.RESULT_STATUS_NOT_OK)) {
            callback.onFailure(new Throwable(generalResponse.getResultMessage()));
        } else {
            callback.onSuccess(gson.fromJson(responseJson.toString(), responseClass));
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        // The original throwable is dropped in favour of the generic message.
        callback.onFailure(new Throwable(LeaApp.getInstance().getString(R.string.dialog_technicalError)));
    }

    public static JSONObject extractResponseJsonObject(Response response) {
        // Expects a ResponseWithId whose wrapped object is a JSONObject; any other shape throws
        // ClassCastException.
        ResponseWithId responseWithId = (ResponseWithId) response;
        Response wrappedResponse = responseWithId.getWrappedResponse();
        return (JSONObject) wrappedResponse.getResponseObject();
    }
}
