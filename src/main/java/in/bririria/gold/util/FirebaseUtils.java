/*
 * Reports to Firebase Crashlytics and Logcat. addUser tags later reports with a user id, nonFatal
 * records a caught exception without crashing, and both also write a breadcrumb through addLogs,
 * which sends the text to the Crashlytics log and to Logcat under one tag.
 */
package in.bririria.gold.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class FirebaseUtils {

    private static final String TAGLogs = "BRIRIRIA_LOGS";
    private static final String TAG = "BRIRIRIA_NON_FATAL";

    public static void addUser(String id) {
        FirebaseCrashlytics.getInstance().setUserId(id);
        addLogs("User Id Mapped ---> " + id);
    }

    public static void nonFatal(Exception error) {
        FirebaseCrashlytics.getInstance().recordException(error);
        // addLogs drops a null or empty message, so an exception with no message is still recorded
        // but leaves no breadcrumb line.
        addLogs(error.getMessage());
        error.printStackTrace();
    }

    public static void addLogs(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        FirebaseCrashlytics.getInstance().log(message);
        Log.d(TAGLogs, message);

    }

    public static void addProductionLogsOnly(String message, Context context) {
    }
}
