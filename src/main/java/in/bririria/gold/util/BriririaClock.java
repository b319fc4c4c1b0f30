/*
 * Keeps an estimate of the difference between server time and device time so callers can convert
 * timestamps both ways. initialize builds a one-thread Volley queue and re-syncs whenever the
 * system time or time zone changes. sync sends five requests to a timestamp URL; once all five are
 * answered and at least one has parsed, calculateAndBroadcastSkew stores the average skew and
 * sends a local "timestamp-skew-changed" broadcast. initialize must run before sync, which uses
 * its queue.
 */
package in.bririria.gold.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;

import in.bririria.gold.BriririaApplication;

import java.util.ArrayList;

public class BriririaClock {
  /**
   * Starts an hour in the past so the first non-forced sync is not skipped by the three-minute
   * limit.
   */
  private static long lastSyncedOn = System.currentTimeMillis() - (60 * 60 * 1000);
  /**
   * Server time minus device time in milliseconds; zero until a sync succeeds.
   */
  private static long skew;
  private static RequestQueue requestQueue;

  private static BroadcastReceiver systemTimeChangedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      lastSyncedOn = System.currentTimeMillis() - (60 * 60 * 1000);
      sync(context, true);
    }
  };

  public static void initialize(Context applicationContext) {
    HurlStack stack = new HurlStack();
    requestQueue = new RequestQueue(new NoCache(), new BasicNetwork((HttpStack) stack), 1);
    requestQueue.start();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    applicationContext.registerReceiver(systemTimeChangedReceiver, intentFilter);
  }

  public static void sync(final Context context, boolean isForceSync) {
    // Without force, a sync within three minutes of the last successful one is skipped.
    if (!isForceSync && (System.currentTimeMillis() - lastSyncedOn) <= (3 * 60 * 1000)) {
      return;
    }

    final ArrayList<Long> skews = new ArrayList<>();
    // Counts of parsed replies and of failures; the batch is done when they add up to five.
    final long[] responses = {0, 0};
    // Each request's start: the first is sent now, and each later one when the reply before it
    // has come, as the queue's one network thread sends them one after another.
    final long[] ts1 = {System.currentTimeMillis()};

    // Use this timeStampUrl if remoteConfig is null or externalTimeStampUrl is empty
    String timeStampUrl = ApiEndpoints.getTimestampUrl();

    if (((BriririaApplication) context.getApplicationContext()).remoteConfig != null
        && !((BriririaApplication) context.getApplicationContext()).remoteConfig.externalTimeStampUrl.isEmpty()) {
      // Use externalTimeStampUrl if the field is not empty
      timeStampUrl = ((BriririaApplication) context.getApplicationContext()).remoteConfig.externalTimeStampUrl;
    }

    StringRequest stringRequest = new StringRequest(Request.Method.GET,
        timeStampUrl,
        new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            long ts3 = System.currentTimeMillis();
            try {
              // The server time is taken as read halfway through the round trip: with ts1 1000,
              // ts3 1200 and a reply of 5000, ts2 is 5100 and the skew is 3900.
              long ts2 = Long.parseLong(response) + ((ts3 - ts1[0]) / 2);
              skews.add(ts2 - ts3);
              responses[0]++;
            } catch (Exception ignored) {
              responses[1]++;
            }
            ts1[0] = ts3;

            // If all five fail, no skew is stored and lastSyncedOn is left as it was, so the next
            // sync is not throttled.
            if (responses[0] + responses[1] == 5 && skews.size() != 0) {
              calculateAndBroadcastSkew(skews, context);
            }
          }
        }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        responses[1]++;
        ts1[0] = System.currentTimeMillis();

        if (responses[0] + responses[1] == 5 && skews.size() != 0) {
          calculateAndBroadcastSkew(skews, context);
        }
      }
    });

    for (long i = 0; i < 5; i++) {
      requestQueue.add(stringRequest);
    }
  }

  private static void calculateAndBroadcastSkew(ArrayList<Long> skews, final Context context) {
    try {
      long finalSkew = 0;
      for (long skew : skews) {
        finalSkew += skew;
      }
      // Integer division truncates the mean toward zero.
      BriririaClock.skew = finalSkew / skews.size();
      lastSyncedOn = System.currentTimeMillis();

      Intent intent = new Intent("timestamp-skew-changed");
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } catch (Exception ignored) {
    }
  }

  public static long getCurrentTimestamp() {
    return localToServerTimestamp(System.currentTimeMillis());
  }

  public static long localToServerTimestamp(long localTimestamp) {
    // Adding skew maps device time to server time; serverToLocalTimestamp subtracts it to undo
    // this.
    return localTimestamp + skew;
  }

  public static long serverToLocalTimestamp(long serverTimestamp) {
    return serverTimestamp - skew;
  }
}
