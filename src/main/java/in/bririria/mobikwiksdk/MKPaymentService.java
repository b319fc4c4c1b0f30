/*
 * Runs a payment from start to finish. doPayment checks for the ten required parameters and copies
 * them, then posts them form-encoded to the caller's checksum URL using Volley. On an "OK" reply
 * it starts MKPaymentActivity with the parameters plus the checksum as intent extras. The activity
 * later passes the page's JSON result, or a back press, back here, and both reach the client
 * through the stored MKClientInterface. State lives in one lazily created singleton, and the stage
 * sits in a static field that the activity reads, so each doPayment call replaces the callback,
 * parameters and stage of the previous one.
 */
package in.bririria.mobikwiksdk;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class MKPaymentService {
    // Parameter Keys
    public static final String PARAM_MERCHANT_ID = "merchantIdentifier";
    /**
     * Each key string is sent unchanged as a field name, both in the checksum POST body and as a
     * hidden input name in the payment form.
     */
    public static final String PARAM_ORDER_ID = "orderId";
    public static final String PARAM_RETURN_URL = "returnUrl";
    public static final String PARAM_ORDER_AMOUNT = "amount";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_ORDER_NOTE = "productDescription";
    public static final String PARAM_CUSTOMER_EMAIL = "buyerEmail";
    public static final String PARAM_CUSTOMER_PHONE = "buyerPhoneNumber";
    public static final String PARAM_CUSTOMER_NAME = "buyerFirstName";
    public static final String PARAM_PAYMENT_MODES = "txnType";

    // Logger Tag
    private static final String TAG = "MKPaymentService";

    // Parameter
    private Map<String, String> params;

    // Microservice
    private String checksumUrl;

    // Payment Gateway
    private static String stage = "UNSET";

    // Singleton Design Pattern
    private static MKPaymentService instance;
    /**
     * The constructor is private, so the only instance comes from getMKPaymentServiceInstance.
     */
    private MKPaymentService() {}
    public static MKPaymentService getMKPaymentServiceInstance() {
        if (instance==null) instance =new MKPaymentService();
        return instance;
    }

    private Context context;
    private MKClientInterface callback;
    private ProgressDialog progress;
    /**
     * MKPaymentActivity reads this to choose its endpoint. It stays "UNSET" until the first
     * doPayment.
     */
    public static String getStage() {
        return stage;
    }

    public void doPayment(Context context, Map<String, String> params, String checksumUrl,
                          MKClientInterface callback, String stage) {
        Log.d(TAG, "doPayment(): Initializing ");
        // Any value other than exactly "PROD", including null, is stored as "TEST".
        if ("PROD".equals(stage)) {
            MKPaymentService.stage = stage;
        } else {
            MKPaymentService.stage = "TEST";
        }
        // The callback is stored before validation so that failureResponse can report a missing
        // key.
        instance.callback=callback;
        instance.params=new HashMap<>();
        // Keys are checked in a fixed order, and the first missing one stops the call. For
        // example, a map without "amount" reports "amount not provided" and sends nothing. Keys
        // outside these ten are not copied. A key that is present but maps to null makes
        // requireNonNull throw instead of reporting a failure.
        if (!params.containsKey(PARAM_MERCHANT_ID)) {
            failureResponse(String.format("%s not provided", PARAM_MERCHANT_ID));
            return;
        }
        instance.params.put(PARAM_MERCHANT_ID, Objects.requireNonNull(params.get(PARAM_MERCHANT_ID)));
        if (!params.containsKey(PARAM_ORDER_ID)) {
            failureResponse(String.format("%s not provided", PARAM_ORDER_ID));
            return;
        }
        instance.params.put(PARAM_ORDER_ID, Objects.requireNonNull(params.get(PARAM_ORDER_ID)));
        if (!params.containsKey(PARAM_ORDER_AMOUNT)) {
            failureResponse(String.format("%s not provided", PARAM_ORDER_AMOUNT));
            return;
        }
        instance.params.put(PARAM_ORDER_AMOUNT, Objects.requireNonNull(params.get(PARAM_ORDER_AMOUNT)));
        if (!params.containsKey(PARAM_ORDER_NOTE)) {
            failureResponse(String.format("%s not provided", PARAM_ORDER_NOTE));
            return;
        }
        instance.params.put(PARAM_ORDER_NOTE, Objects.requireNonNull(params.get(PARAM_ORDER_NOTE)));
        if (!params.containsKey(PARAM_CUSTOMER_EMAIL)) {
            failureResponse(String.format("%s not provided", PARAM_CUSTOMER_EMAIL));
            return;
        }
        instance.params.put(PARAM_CUSTOMER_EMAIL, Objects.requireNonNull(params.get(PARAM_CUSTOMER_EMAIL)));
        if (!params.containsKey(PARAM_CUSTOMER_PHONE)) {
            failureResponse(String.format("%s not provided", PARAM_CUSTOMER_PHONE));
            return;
        }
        instance.params.put(PARAM_CUSTOMER_PHONE, Objects.requireNonNull(params.get(PARAM_CUSTOMER_PHONE)));
        if (!params.containsKey(PARAM_CUSTOMER_NAME)) {
            failureResponse(String.format("%s not provided", PARAM_CUSTOMER_NAME));
            return;
        }
        instance.params.put(PARAM_CUSTOMER_NAME, Objects.requireNonNull(params.get(PARAM_CUSTOMER_NAME)));
        if (!params.containsKey(PARAM_PAYMENT_MODES)) {
            failureResponse(String.format("%s not provided", PARAM_PAYMENT_MODES));
            return;
        }
        instance.params.put(PARAM_PAYMENT_MODES, Objects.requireNonNull(params.get(PARAM_PAYMENT_MODES)));
        if (!params.containsKey(PARAM_RETURN_URL)) {
            failureResponse(String.format("%s not provided", PARAM_RETURN_URL));
            return;
        }
        instance.params.put(PARAM_RETURN_URL, Objects.requireNonNull(params.get(PARAM_RETURN_URL)));
        if (!params.containsKey(PARAM_CURRENCY)) {
            failureResponse(String.format("%s not provided", PARAM_CURRENCY));
            return;
        }
        instance.params.put(PARAM_CURRENCY, Objects.requireNonNull(params.get(PARAM_CURRENCY)));
        instance.context=context;
        instance.checksumUrl=checksumUrl;
        // Only an empty string is rejected here, and this check runs after all parameters are
        // copied.
        if ("".equals(checksumUrl)) {
            failureResponse("Please provide a checksum url");
            return;
        }
        // The dialog cannot be dismissed by the user. It is closed in both the success and error
        // listeners.
        progress =new ProgressDialog(instance.context);
        progress.setTitle("Loading");
        progress.setMessage("Please wait...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
        progress.show();
        // A new request queue is created for each payment attempt.
        RequestQueue queue = Volley.newRequestQueue(instance.context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, instance.checksumUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is dismissed before parsing, so it closes whatever the reply
                        // contains.
                        progress.dismiss();
                        String checksum="";
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // The reply must be a JSON object whose "status" equals "OK" and which
                            // holds a "checksum" string. A missing key makes get throw
                            // JSONException, which ends in the generic failure message.
                            if (!jsonResponse.get("status").equals("OK")) {
                                failureResponse("Some error occurred");
                                return;
                            }
                            checksum=(String) jsonResponse.get("checksum");
                        } catch (JSONException e) {
                            Log.e(TAG, "onResponse(): Error in checksum response JSON");
                            failureResponse("Some error occurred");
                            return;
                        }
                        onChecksumReceived(checksum);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progress.dismiss();
                        failureResponse("Some error occurred");
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                for (String key : MKPaymentService.this.params.keySet()) {
                    params.put(key, Objects.requireNonNull(MKPaymentService.this.params.get(key)));
                }
                return params;
            }

            @Override
            public String getBodyContentType() { return "application/x-www-form-urlencoded; charset=UTF-8"; }
        };
        // Dropping any cached entry for this URL and turning caching off makes each payment fetch
        // a fresh checksum from the server.
        queue.getCache().remove(checksumUrl);
        stringRequest.setShouldCache(false);
        queue.add(stringRequest);
    }

    private void failureResponse(String message) {
        callback.onMobikwikFailure(message);
    }

    private void onChecksumReceived(String checksum) {
        // The parameters travel as intent extras, and MKPaymentActivity turns each one into a
        // hidden form input.
        Intent intent = new Intent(context, MKPaymentActivity.class);
        for (String key : params.keySet())
            intent.putExtra(key, params.get(key));
        intent.putExtra("checksum", checksum);
        context.startActivity(intent);
    }

    /**
     * The result is parsed from the page's JSON. If "success" is true, the client gets "message",
     * or "Success" when that is absent or empty. Otherwise it gets "error", or the generic text.
     * For example, {"success":false,"error":""} yields "Some error occurred". Unparseable data
     * also yields the generic failure.
     */
    void onMKResponseReceived(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                String message = "Success";
                if (jsonResponse.has("message") && !jsonResponse.getString("message").isEmpty())
                    message = jsonResponse.getString("message");
                callback.onMobikwikSuccess(message);
            }
            else {
                String error = "Some error occurred";
                if (jsonResponse.has("error") && !jsonResponse.getString("error").isEmpty())
                    error = jsonResponse.getString("error");
                callback.onMobikwikFailure(error);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onMobikwikFailure("Some error occurred");
        }
    }

    /**
     * Callback for back button pressed
     */
    void onBackPressed() {
        // The null check covers a back press that happens before any doPayment has stored a
        // callback.
        if (callback != null) callback.onNavigateBack();
    }
}
