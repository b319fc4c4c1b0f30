/*
 * Checks the status of a payment order by posting its merchant ID, order ID and checksum as JSON
 * to a payment gateway's order-status endpoint. verify runs the request on a new thread, and
 * postOnMainHandler passes the outcome to the Callback on the main thread as a message plus an
 * error flag. Builder gathers the five inputs before construction.
 */
package in.bririria.gold.util;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.TreeMap;

import org.json.JSONObject;

public class PaytmTxnStatus {
  private Callback callback;
  private String mid;
  private String orderId;
  private String checksum;
  private Context mContext;
  private Handler mainHandler;

  public PaytmTxnStatus(Context context, Callback callback,
                         String mid, String orderId, String checksum) {
    this.mContext = context;
    this.callback = callback;
    this.mid = mid;
    this.orderId = orderId;
    this.checksum = checksum;
    // The context must be non-null, since its main looper is read here.
    this.mainHandler = new Handler(context.getMainLooper());
  }

  public void verify() {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        getPayTMTxnStatus(mid, orderId, checksum);
      }
    };
    new Thread(runnable).start();
  }

  /**
   * On status 200 the first line of the body is passed on as a success; an empty body, a non-200
   * status or any exception is passed on as an error.
   */
  private void getPayTMTxnStatus(String mid, String orderId, String checksum) {
    // request body is json
    TreeMap<String, String> treeMap = new TreeMap<>();
    treeMap.put("MID", mid);
    treeMap.put("ORDERID", orderId);
    treeMap.put("CHECKSUMHASH", checksum);
    JSONObject jsonObject = new JSONObject(treeMap);
    String json = jsonObject.toString();

    try {
      // paytm API endpoint
      URL url = new URL("https://securegw-stage.paytm.in/order/status");

      HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setRequestMethod("POST");
      urlConnection.setRequestProperty("Content-Type", "application/json");
      urlConnection.setDoOutput(true);

      DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
      wr.writeBytes(json);
      wr.close();

      if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = urlConnection.getInputStream();

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String readLine = bufferedReader.readLine();

        if (readLine != null) {
          postOnMainHandler(readLine, false);
        } else {
          postOnMainHandler("unknown error", true);
        }
        bufferedReader.close();
      } else {
        // The error message is the HTTP status text, such as "Not Found".
        postOnMainHandler(urlConnection.getResponseMessage(), true);
      }
    } catch (Exception e) {
      e.printStackTrace();
      postOnMainHandler("unknown error", true);
    }
  }

  private void postOnMainHandler(final String message, final boolean isError) {
    // With no callback, the result is dropped.
    if (mainHandler != null && callback != null) {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          callback.onStatusResponse(message, isError);
        }
      });
    }
  }

  public static class Builder {
    private Context context;

    private Callback callback;
    private String mid;
    private String orderId;
    private String checksum;

    public Builder() {
    }

    public Builder setContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder setCallback(Callback callback) {
      this.callback = callback;
      return this;
    }

    public Builder setMid(String mid) {
      this.mid = mid;
      return this;
    }

    public Builder setOrderId(String orderId) {
      this.orderId = orderId;
      return this;
    }

    public Builder setChecksum(String checksum) {
      this.checksum = checksum;
      return this;
    }

    /**
     * Unset fields stay null and are passed through; a null context fails in the constructor.
     */
    public PaytmTxnStatus build() {
      return new PaytmTxnStatus(context, callback, mid, orderId, checksum);
    }
  }

  public interface Callback {
    void onStatusResponse(String message, boolean isError);
  }
}
