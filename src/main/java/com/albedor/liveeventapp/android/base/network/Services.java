/*
 * Each public method builds a form, takes its URL from the ConfigurationService and hands both to
 * post. post wraps a Callable around send and returns it as a FutureCallbackWrapper from the
 * global dispatcher. The form starts in form(), which puts userId and tenantId first; cardForm
 * adds the card's two ids, and each method then adds its own fields in a fixed order. The user id
 * and the URL are read when the method is called, while the HTTP exchange and the JSON parse run
 * later inside the Callable. send is static and uses no instance state.
 */
package com.albedor.liveeventapp.android.base.network;

import com.albedor.android.girders.core.concurrent.dispatch.Dispatch;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.configuration.ConfigurationService;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.CardIdModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.model.KpsPaymentDetails;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The payment backend's calls. Each one posts a form to its configured URL on a worker thread; the
 * form always holds the logged-in user's "userId" and the config's "tenantId". The result is the
 * JSON body as a ResponseWithId (id: the URL); a status other than 2xx or an IO error fails it.
 */
public class Services {

    /**
     * Source of every URL and of the tenant id; each call asks it again rather than keeping a
     * copy.
     */
    private ConfigurationService configurationService;

    public Services(ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public FutureCallbackWrapper<Response> getRegisteredCards() {
        return post(configurationService.getRegisteredCardsUrl(), form());
    }

    public FutureCallbackWrapper<Response> registerCard(CardIdModel cardIdModel, String title) {
        Map<String, String> form = cardForm(cardIdModel);
        // The title follows the card fields, so the body reads userId, tenantId, cardIssuerId,
        // cardQrCode, title.
        form.put("title", title);
        return post(configurationService.getRegisterCardUrl(), form);
    }

    public FutureCallbackWrapper<Response> getCardStatus(CardIdModel cardIdModel) {
        return post(configurationService.getCardStatusUrl(), cardForm(cardIdModel));
    }

    public FutureCallbackWrapper<Response> getCardTransactions(CardIdModel cardIdModel) {
        return post(configurationService.getCardTransactionsUrl(), cardForm(cardIdModel));
    }

    public FutureCallbackWrapper<Response> blockCard(CardIdModel cardIdModel) {
        return post(configurationService.getBlockCardUrl(), cardForm(cardIdModel));
    }

    public FutureCallbackWrapper<Response> getAvailableTransactionsToTopUp() {
        return post(configurationService.getAvailableTransactionsToTopUpUrl(), form());
    }

    public FutureCallbackWrapper<Response> topUp(String transactionId) {
        Map<String, String> form = form();
        form.put("transactionId", transactionId);
        return post(configurationService.getTopUpUrl(), form);
    }

    public FutureCallbackWrapper<Response> reimburseCard(CardIdModel cardIdModel, String firstName, String name, String iban) {
        Map<String, String> form = cardForm(cardIdModel);
        form.put("firstName", firstName);
        form.put("name", name);
        form.put("iban", iban);
        return post(configurationService.getReimburseCardUrl(), form);
    }

    public FutureCallbackWrapper<Response> startTransaction(CardIdModel cardIdModel, double amount, String currency, String paymentType) {
        Map<String, String> form = cardForm(cardIdModel);
        // String.valueOf writes the double in Java's text form: 12.5 goes out as "12.5" and 10 as
        // "10.0".
        form.put("amount", String.valueOf(amount));
        form.put("currency", currency);
        form.put("paymentType", paymentType);
        return post(configurationService.getStartTransactionUrl(), form);
    }

    /**
     * The values in the order PaymentManager passes them (the order of FailedPaymitModel).
     */
    public FutureCallbackWrapper<Response> changeTransactionStatusPaymit(String transactionId, String status, String paymentType,
                                                                         String extTransactionId, String hmac, String amount, String currency) {
        // Unlike the card calls, this builds on form() alone, so no card ids are sent.
        Map<String, String> form = form();
        form.put("transactionId", transactionId);
        form.put("status", status);
        form.put("paymentType", paymentType);
        form.put("extTransactionId", extTransactionId);
        form.put("hmac", hmac);
        form.put("amount", amount);
        form.put("currency", currency);
        return post(configurationService.getChangeTransactionStatusUrl(), form);
    }

    public FutureCallbackWrapper<Response> changeTransactionStatusKPS(KpsPaymentDetails kpsPaymentDetails, String status, String transactionId) {
        Map<String, String> form = form();
        form.put("transactionId", transactionId);
        form.put("status", status);
        // The payment type is fixed to "KPS" here instead of being passed in, and the order and
        // payment ids come from the KpsPaymentDetails.
        form.put("paymentType", "KPS");
        form.put("orderId", kpsPaymentDetails.getOrderId());
        form.put("paymentId", kpsPaymentDetails.getPaymentId());
        return post(configurationService.getChangeTransactionStatusUrl(), form);
    }

    /**
     * "returnUrl" is the app's kpspayment command URL, which the payment page ends in with its result.
     */
    public FutureCallbackWrapper<Response> createKpsOrder(String transactionId, String currencyCode, String amount, String paymentType) {
        // The base of the return URL comes straight from the config's "web_app.commandUrlExt" key,
        // not from one of ConfigurationService's URL getters.
        String commandUrl = configurationService.getConfig().getString("web_app.commandUrlExt");
        Map<String, String> form = form();
        form.put("transactionId", transactionId);
        form.put("currencyCode", currencyCode);
        form.put("amount", amount);
        form.put("paymentType", paymentType);
        // The command name is appended as a query parameter: a base without "?" gets
        // "?commandName=kpspayment", and a base that already has a query gets
        // "&commandName=kpspayment".
        form.put("returnUrl", commandUrl + (commandUrl.contains("?") ? "&" : "?") + "commandName=kpspayment");
        return post(configurationService.getKpsUrl(), form);
    }

    public FutureCallbackWrapper<Response> checkIfReimbursementIsAvailable() {
        return post(configurationService.getCheckReimbursementUrl(), form());
    }

    public FutureCallbackWrapper<Response> sendRootedDeviceNotification() {
        return post(configurationService.getRootedDeviceUrl(), form());
    }

    /**
     * Each request gets a new LinkedHashMap, so fields go out in the order they were put and
     * callers may add to it. The user id is null when nobody is logged in, and send then leaves
     * the userId field out.
     */
    private Map<String, String> form() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("userId", LeaApp.getInstance().getAccountManager().getUserId());
        form.put("tenantId", configurationService.getTenantId());
        return form;
    }

    /**
     * The base form plus the card's issuer id and QR code, used by each call that names a card.
     */
    private Map<String, String> cardForm(CardIdModel cardIdModel) {
        Map<String, String> form = form();
        form.put("cardIssuerId", cardIdModel.getCardIssuerId());
        form.put("cardQrCode", cardIdModel.getCardQrCode());
        return form;
    }

    /**
     * The parameters are final because the anonymous Callable reads them when it runs. An
     * IOException from send, or a JSONException when the body is not a JSON object, ends call with
     * that exception.
     */
    private FutureCallbackWrapper<Response> post(final String url, final Map<String, String> form) {
        return new FutureCallbackWrapper<>(Dispatch.getGlobalDispatcher().execute(new Callable<Response>() {
            @Override
            public Response call() throws Exception {
                return new ResponseWithId(url, new Response(new JSONObject(send(url, form))));
            }
        }));
    }

    /**
     * Posts the form and returns the body of a 2xx answer. Fields whose value is null are left out.
     */
    public static String send(String url, Map<String, String> form) throws IOException {
        // Fields are joined as key=value pairs, each side URL-encoded as UTF-8. For example,
        // userId "u 1", tenantId null and title "a&b" give "userId=u+1&title=a%26b": the null
        // field is skipped, and the space and ampersand are encoded.
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getValue() != null) {
                // Checking the built length rather than the field index puts '&' only between
                // written pairs, so a skipped first field leaves no leading '&'.
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, where the body is written; the
            // request has been sent by the time the response code is read.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Integer division keeps the status class: 200 and 204 give 2 and pass, while 302
            // gives 3 and 404 gives 4, and both end in an IOException naming the code and URL.
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            // The body is gathered in 4096-byte chunks until read returns -1 and is decoded as
            // UTF-8 only once complete, so a multi-byte character split across two chunks still
            // decodes correctly.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
