/*
 * Fetches a set of service base URLs from a bootstrap endpoint on a background thread and hands
 * the parsed result to a listener on the main thread. fetchApiUrls tries ApiEndpoints.GCP_API_URL,
 * then AWS_API_URL, then each once more, and stops as soon as one reply counts as a success.
 * makeRequest does the HTTP GET, isSuccessResponse judges the reply, and InternalResponse carries
 * the body and status between them. setOnCompleteListener must be called before fetchApiUrls, or
 * nothing runs.
 */
package in.bririria.gold.util;

import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;

import in.bririria.gold.data.models.misc.BaseResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class BriririaApiUrlFetcher {
  /**
   * Bound to the main looper of the given context, so every listener call runs on the UI thread.
   */
  private Handler mainHandler;
  private OnCompleteListener onCompleteListener;

  public interface OnCompleteListener {
    void onComplete(ApiUrlResponse apiUrlResponse);

    void onError(int code);
  }

  public BriririaApiUrlFetcher(Context context) {
    this.mainHandler = new Handler(context.getMainLooper());
  }

  /**
   * Returns the body with status 200, an empty body with the server's status for any other code,
   * or an empty body with code -1 when any exception occurs, such as a bad URL, a timeout or an
   * I/O failure.
   */
  private InternalResponse makeRequest(String urlString) {
    try {
      URL url = new URL(urlString);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setRequestMethod("GET");
      conn.setRequestProperty("Accept", "*/*");
      conn.setRequestProperty("Platform", "android");
      conn.setRequestProperty("Version", String.valueOf(98));
      conn.setRequestProperty("Package-Name", "in.bririria.gold");
      // A stalled endpoint times out like an unreachable one, so the next endpoint is tried.
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(5000);

      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        InputStream inputStream = conn.getInputStream();

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuilder response = new StringBuilder();
        while ((inputLine = in.readLine()) != null) {
          // Line breaks are replaced by '\r', which JSON parsing still reads as whitespace.
          response.append(inputLine).append('\r');
        }
        in.close();
        return new InternalResponse(response.toString(), HttpURLConnection.HTTP_OK);
      } else {
        return new InternalResponse("", conn.getResponseCode());
      }
    } catch (Exception e) {
      return new InternalResponse("", -1);
    }
  }

  /**
   * A reply counts only if the status is 200 and the body parses into an ApiUrlResponse whose
   * isSuccess() is true; a parse error or an empty body gives false.
   */
  private boolean isSuccessResponse(InternalResponse internalResponse) {
    if (internalResponse.code == HttpURLConnection.HTTP_OK) {
      try {
        Gson gson = new Gson();
        ApiUrlResponse response = gson.fromJson(internalResponse.response, ApiUrlResponse.class);
        return response != null && response.isSuccess();
      } catch (Exception e) {
        return false;
      }
    }
    return false;
  }

  public void fetchApiUrls() {
    if (onCompleteListener == null) {
      return;
    }

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Stays null only if both endpoint constants are empty, which ends in onError(-1).
        InternalResponse internalResponse = null;

        if (!ApiEndpoints.GCP_API_URL.isEmpty()) {
          internalResponse = makeRequest(ApiEndpoints.GCP_API_URL);
        }

        // Each fallback runs only when the attempt before it failed; with 5-second connect and
        // read timeouts, the four tries can take up to about 40 seconds in all.
        if (internalResponse == null || !isSuccessResponse(internalResponse)) {
          if (!ApiEndpoints.AWS_API_URL.isEmpty()) {
            internalResponse = makeRequest(ApiEndpoints.AWS_API_URL);
          }
        }


        if (internalResponse == null || !isSuccessResponse(internalResponse)) {
          if (!ApiEndpoints.GCP_API_URL.isEmpty()) {
            internalResponse = makeRequest(ApiEndpoints.GCP_API_URL);
          }
        }

        if (internalResponse == null || !isSuccessResponse(internalResponse)) {
          if (!ApiEndpoints.AWS_API_URL.isEmpty()) {
            internalResponse = makeRequest(ApiEndpoints.AWS_API_URL);
          }
        }

        final InternalResponse finalInternalResponse = internalResponse;
        mainHandler.post(new Runnable() {
          @Override
          public void run() {
            if (finalInternalResponse == null) {
              onCompleteListener.onError(-1);
              return;
            }

            // Only the raw body crosses threads, so it is parsed again here; a failure reports the
            // HTTP status, or -1 after an exception.
            if (isSuccessResponse(finalInternalResponse)) {
              Gson gson = new Gson();
              onCompleteListener.onComplete(gson.fromJson(finalInternalResponse.response, ApiUrlResponse.class));
            } else {
              onCompleteListener.onError(finalInternalResponse.code);
            }
          }
        });
      }
    };
    new Thread(runnable).start();
  }

  /**
   * Returns this so the listener can be set and the fetch started in one chained call.
   */
  public BriririaApiUrlFetcher setOnCompleteListener(
      BriririaApiUrlFetcher.OnCompleteListener onCompleteListener) {
    this.onCompleteListener = onCompleteListener;
    return this;
  }

  private static class InternalResponse {
    public String response;
    public int code;

    InternalResponse(String response, int code) {
      this.response = response;
      this.code = code;
    }
  }

  /**
   * Gson fills data from the JSON "data" object, and the three URL fields from keys spelled
   * exactly as the field names.
   */
  public static class ApiUrlResponse extends BaseResponse {
    public ApiUrls data;

    public static class ApiUrls {
      public String BASE_URL;
      public String BASE_REALTIME_WS_URL;
      public String BASE_GAMEPLAY_WS_URL;
    }
  }
}
