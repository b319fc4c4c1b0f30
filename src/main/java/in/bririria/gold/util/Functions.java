/*
 * Holds stateless helpers. The date helpers format epoch-millisecond timestamps in the device's
 * default zone and locale. Two blocking HTTP helpers send JSON with a fixed header set and turn
 * every failure into the text "{}". A server check uses Volley to end the process when the build
 * is too old or the server is down. Other helpers build styled spans for tags and score ranges,
 * format coin and count values, open store, mail or update links, and decrypt a file held inside a
 * zip in app storage. The hard-coded version code 98 is sent as a header, compared with the server
 * minimum and put into server-supplied messages.
 */
package in.bririria.gold.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.util.Base64Utils;
import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;

import in.bririria.gold.R;
import in.bririria.gold.BriririaApplication;
import in.bririria.gold.data.models.tournaments.ScoreBucket;
import in.bririria.gold.dialogs.CustomDialog;
import in.bririria.gold.util.customviews.ImageHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Functions {

    /**
     * Gives the English ordinal suffix for a day of the month from its last digit, after the
     * special teen range is handled.
     */
    public static String getDayOfMonthSuffix(final int n) {
        // Values outside 1–31 throw IllegalArgumentException instead of returning a suffix.
        if (n < 1 || n > 31) {
            throw new IllegalArgumentException("Illegal day of month");
        }
        // Teens must be checked before the switch: 11 % 10 = 1 would otherwise give "st". 22
        // reaches the switch and gives 22 % 10 = 2, so "nd".
        if (n >= 11 && n <= 13) {
            return "th";
        }
        switch (n % 10) {
            case 1:  return "st";
            case 2:  return "nd";
            case 3:  return "rd";
            default: return "th";
        }
    }

    /**
     * Gives an unpadded day, short month, four-digit year and a 12-hour time with its marker.
     */
    public static String getDateString(long timestamp){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d MMM yyyy hh:mm a", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        // The replacements only lower-case the marker when the default locale writes it as AM or
        // PM. Markers from other locales pass through unchanged.
        return simpleDateFormat.format(cal.getTime()).replace("AM", "am").replace("PM", "pm");
    }

    /**
     * Two-digit day and year around the short month name.
     */
    public static String getDatePretty(long timestamp){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        return simpleDateFormat.format(cal.getTime());
    }

    /**
     * Short month name in upper case, taken from the default locale.
     */
    public static String getDateMonth(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
        return simpleDateFormat.format(cal.getTime()).toUpperCase();
    }

    public static String getDateDay(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());
        return simpleDateFormat.format(cal.getTime()).toUpperCase();
    }

    public static String getDateYear(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
        return simpleDateFormat.format(cal.getTime()).toUpperCase();
    }

    /**
     * Hour on the 12-hour clock with no marker. getDateAmPm gives the marker separately.
     */
    public static String getDateTime(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
        return simpleDateFormat.format(cal.getTime()).toUpperCase();
    }

    /**
     * Unlike getDateTime, this uses the 24-hour HH pattern and parses the digits back, so the
     * result is 0–23.
     */
    public static Integer getDateHour(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
        return Integer.parseInt(simpleDateFormat.format(cal.getTime()).toUpperCase());
    }

    /**
     * The locale's AM/PM marker, upper-cased.
     */
    public static String getDateAmPm(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("a", Locale.getDefault());
        return simpleDateFormat.format(cal.getTime()).toUpperCase();
    }

    /**
     * Serializes the request with Gson and POSTs it as a UTF-8 JSON body, then blocks until the
     * whole response is read. It must run off the main thread: Android throws
     * NetworkOnMainThreadException there, and the catch turns that into "{}". Error statuses (400
     * and up) make getInputStream throw, so they also end as "{}".
     */
    public static String makePostRequest(Object request, String authToken, String apiEndPoint){
        String input = new Gson().toJson(request);
        try {
            byte[] postData = input.getBytes("UTF8");

            URL url = new URL(apiEndPoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Platform", "android");
            // Sends version code 98, the same value checkServerStatus compares with the server's
            // minimum.
            connection.setRequestProperty("Version", String.valueOf(98));
            // A null token means no Authorization header is sent at all.
            if (authToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken);
            }
            connection.setRequestProperty("Package-Name", "in.bririria.gold");
            // Only the connect phase is limited, to 5000 ms. No read timeout is set here, so a
            // slow reply is waited on under the platform default.
            connection.setConnectTimeout(5000);

            // setDoOutput must come before getOutputStream, or the connection will not accept a
            // request body.
            connection.setDoOutput(true);
            DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
            stream.write( postData );
            stream.close();

            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line ends with a carriage return in place of its original terminator. JSON
                // parsers treat \r as whitespace, so parsing is unaffected.
                builder.append(line).append('\r');
            }
            reader.close();
            return builder.toString();

        } catch (Exception e) {

        }
        // Callers get an empty JSON object rather than null, so they can always parse the result.
        return "{}";
    }

    /**
     * Same headers and response handling as makePostRequest, but with no body and no Authorization
     * header.
     */
    public static String makeGetRequest(String apiEndPoint){
        try {
            URL url = new URL(apiEndPoint);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Platform", "android");
            connection.setRequestProperty("Version", String.valueOf(98));

            connection.setRequestProperty("Package-Name", "in.bririria.gold");
            connection.setConnectTimeout(5000);

            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();

            String line;

            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\r');
            }
            reader.close();
            return builder.toString();

        } catch (Exception e) {

        }
        return "{}";
    }

    /**
     * Starts the package's launcher activity with CLEAR_TOP and then ends the process. With a null
     * activity the process simply exits.
     */
    public static void restartApp(Activity activity){
        if(activity!=null) {
            Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(mStartActivity);
        }
        System.exit(0);
    }

    /**
     * Tries the market: scheme first. If no installed app handles it, ActivityNotFoundException
     * sends the same listing as a web URL, which a browser can open. NO_HISTORY keeps the store
     * screen off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK opens it in its own task.
     */
    public static void goToPlayStore(Activity activity) {
        try {
            final Uri uri = Uri.parse("market://details?id=" + "in.bririria.bririria");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            activity.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + "in.bririria.bririria")));
        }
    }

    /**
     * ACTION_SENDTO with mailto data offers only apps that handle mailto. If none is installed, a
     * dialog shows the address instead.
     */
    public static void composeSupportEmail(Activity activity, String email, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        BriririaApplication application = (BriririaApplication) activity.getApplication();
        // The username part is left out when it is null, while the uid line is always present. The
        // parts are split by <br> markers.
        String body = (application.userDetails.getUsername() != null ? "username: " + application.userDetails.getUsername() : "")
                + "<br>uid: " + application.userDetails.getUid()
                + "<br><br><br><br>";

        // Subject and body are passed through Uri.encode, so spaces, ampersands and angle brackets
        // cannot break the query string.
        intent.setData(Uri.parse("mailto:" + email + "?&subject=" + Uri.encode(subject) +"&body=" + Uri.encode(body)));

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            new CustomDialog(activity, CustomDialog.ERROR_TYPE)
                    .setContentText("No email client found. Write us at " + email)
                    .setConfirmButton("Ok", new CustomDialog.Callback() {
                        @Override
                        public void onClick(CustomDialog dialog) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    /**
     * Fetches the status JSON on a fresh Volley queue, which each listener stops because it serves
     * only this one request. If the build is below the server minimum, or serverAvailable is
     * false, it relaunches the launcher activity. That activity gets the extras purpose
     * "server_check", status false and a message, and then the process exits. Network errors and
     * unparseable responses leave the app running.
     */
    public static void checkServerStatus(Activity activity) {
        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, ApiEndpoints.SERVER_STATUS_URL, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject serverStatusObj) {
                        requestQueue.stop();
                        try {

                            // With minSupportedAndroidVersion 99, 98 < 99 is true and the update
                            // path runs. A value of 98 or lower falls through to the availability
                            // check.
                            if (98 < serverStatusObj.getInt("minSupportedAndroidVersion")) {
                                String updateMsg = "This version of app is no longer supported. Please update the app";
                                try {
                                    // A missing androidVersionUnsupportedMessage key throws here,
                                    // which keeps the default text.
                                    updateMsg = serverStatusObj.getString("androidVersionUnsupportedMessage");
                                } catch (Exception ignored) {
                                }
                                // "{currentVersionCode}" in the server text becomes 98.
                                updateMsg = updateMsg.replace("{currentVersionCode}", String.valueOf(98));
                                Intent intent = activity.getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("purpose", "server_check");
                                intent.putExtra("status", false);
                                intent.putExtra("message", updateMsg);
                                activity.startActivity(intent);
                                System.exit(0);
                                return;
                            }

                            // A missing serverAvailable key throws JSONException, which the outer
                            // catch swallows, so the app carries on as if the server were up.
                            Boolean serverAvailable = serverStatusObj.getBoolean("serverAvailable");
                            if (!serverAvailable) {
                                String serverDownMsg = "We are facing technical difficulties. We will be back soon";
                                try {
                                    serverDownMsg = serverStatusObj.getString("serverNotAvailableMessage");
                                } catch (Exception ignored) {
                                }
                                Intent intent = activity.getBaseContext().getPackageManager()
                                        .getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("purpose", "server_check");
                                intent.putExtra("status", false);
                                intent.putExtra("message", serverDownMsg);
                                activity.startActivity(intent);
                                System.exit(0);
                            }
                        } catch (Exception ignored) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        requestQueue.stop();
                    }
                });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Ten coins make one rupee. 250 divides evenly and gives "₹ 25". 255 gives 25.5 and is
     * formatted as "₹ 25.5". A null argument throws NullPointerException when it is unboxed.
     */
    public static String  CoinsToRupeeString(Integer coins) {
        if (coins % 10 == 0)
            return "₹ " + String.valueOf(coins / 10);

        DecimalFormat format = new DecimalFormat("#.#");
        return "₹ " + format.format(coins / 10.0);
    }

    /**
     * Shortens a count with Indian units: K for thousands, L for lakhs (100000) and Cr for crores
     * (10000000). It keeps at most two decimals and drops trailing zeros. Examples: 1234 gives
     * 1.234, shown as "1.23K"; 250000 gives 2.5, shown as "2.5L".
     */
    public static String IntegerToShortFormat(long num){
        DecimalFormat format = new DecimalFormat("#.##");
        double reqd = 0.0;
        if(num < 0){
            // Negative counts are shown as "0".
            return "0";
        } else if(num < 1000){
            return String.valueOf(num);
        } else if(num < 100000) {
            reqd = num / (double) 1000;
            return format.format(reqd) + "K";
        } else if(num < 10000000) {
            reqd = num / (double) 100000;
            return format.format(reqd) + "L";
        } else {
            reqd = num / (double) 10000000;
            return format.format(reqd) + "Cr";
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. At density 2.75, 10 dp gives 27.5
     * + 0.5 = 28.0, so 28.
     */
    public static int DptoPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Builds one run of upper-case tags. Each tag is padded with spaceAroundText spaces and drawn
     * with a RoundedBackgroundSpan that uses the given background, the tag_color text colour and
     * the tag_round_corner radius. spaceBetweenTags spaces follow every tag, the last one
     * included, and sit outside the spans.
     */
    public static SpannableStringBuilder getTagsText(Context context, ArrayList<String> tags, int spaceAroundText, int spaceBetweenTags, int backgroundColor) {
        // A new char[n] holds n '\0' characters, and replacing each one gives n spaces. n = 0
        // gives an empty string; a negative n throws NegativeArraySizeException.
        String spaceAroundString = new String(new char[spaceAroundText]).replace("\0", " ");
        String spaceBetweenString = new String(new char[spaceBetweenTags]).replace("\0", " ");

        SpannableStringBuilder builder = new SpannableStringBuilder();
        int index = 0;
        for (String tag : tags) {
            int sz = tag.length();
            builder.append(spaceAroundString).append(tag.toUpperCase()).append(spaceAroundString);
            // The span covers the padding and the tag together. For tag "new" with spaceAroundText
            // 2, it runs from index to index + 3 + 4 = index + 7, which is exactly the seven
            // characters just appended.
            builder.setSpan(
                    new RoundedBackgroundSpan(backgroundColor,
                            context.getResources().getColor(R.color.tag_color),
                            context.getResources().getDimensionPixelSize(R.dimen.tag_round_corner)),
                    index, index + sz + 2*spaceAroundText, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(spaceBetweenString);
            // Moving index past the separator spaces makes the next span start at the next tag's
            // padding.
            index = builder.length();
        }
        return builder;
    }

    /**
     * Produces the trimmed prefix, then each bucket as " min-max" coloured white, with " " plus
     * joining_string between buckets, then a space and the trimmed postfix. With prefix "Score",
     * postfix "pts" and buckets 0-10 and 11-20, the output is "Score 0-10 J 11-20 pts", where J is
     * joining_string. With no buckets it is "Score pts".
     */
    public static SpannableStringBuilder getScoreBucketsString(Context context, String prefix, ArrayList<ScoreBucket> buckets, String postfix) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(prefix.trim());
        String joiner = context.getResources().getString(R.string.joining_string);
        String trimmedPostfix = postfix.trim();
        int index = builder.length();
        for (int i = 0; i < buckets.size(); i++) {
            String s = " " + buckets.get(i).getMin() + "-" + buckets.get(i).getMax();
            builder.append(s);
            // The white span includes the leading space of s, not the joiner.
            builder.setSpan(
                    new ForegroundColorSpan(context.getResources().getColor(R.color.white)),
                    index, index + s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(i != buckets.size() - 1 ? " " + joiner : "");
            index = builder.length();
        }
        builder.append(" ").append(trimmedPostfix);
        return builder;
    }

    /**
     * Opens the remote-config update URL in whatever app handles ACTION_VIEW, after replacing
     * "{currentVersionCode}" with 98. Failures in building or starting the intent are swallowed. A
     * null context does nothing.
     */
    public static void updateApkUsingLink(Context context, BriririaApplication application) {
        if(context!=null) {
            String remoteUrl = application.remoteConfig.briririaGoldAppUpdateUrl;

            remoteUrl = remoteUrl.replace("{currentVersionCode}", String.valueOf(98));
            try {
                Intent updateIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(remoteUrl));
                context.startActivity(updateIntent);
            }catch (Exception ignored){}
        }
    }

    /**
     * Opens zipFile in the app's private files directory and reads the first non-directory entry
     * whose name equals requestedFile. It decrypts that entry with the key, discards the first
     * skip decrypted bytes and returns either a rounded-corner bitmap (radius 10) for fileType
     * "image" or the rest as a Base64 string. It returns null for a null or empty zipFile, a
     * missing entry or any exception.
     */
    public static Object unzipAndGetFile(Context context, String zipFile, String key, String requestedFile, String fileType, int skip) {
        try {
            if (zipFile != null && !zipFile.isEmpty()) {
                File encryptedFile = new File(context.getFilesDir(), zipFile);
                final FileInputStream fis = new FileInputStream(encryptedFile);
                final ZipInputStream zis = new ZipInputStream(fis);
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.isDirectory() && entry.getName().equals(requestedFile)) {
                        Cipher cipher = getCipher(key);
                        // The cipher reads through the zip stream, so it only sees the bytes of
                        // the current entry.
                        CipherInputStream cis = new CipherInputStream(zis, cipher);
                        // A null buffer makes the cipher stream discard the decrypted bytes
                        while (skip != 0) {
                            int bytesSkipped = cis.read(null, 0, skip);
                            // -1 means the entry ended before skip bytes were consumed, so the
                            // loop stops and the later read gets little or nothing.
                            if (bytesSkipped == -1) {
                                break;
                            }
                            // read may return fewer bytes than requested, so skip falls by the
                            // real count until it reaches zero.
                            skip -= bytesSkipped;
                        }

                        Object fileContentObj;
                        if (fileType.equals("image")) {
                            // The image is decoded straight from the decrypting stream, so no
                            // decrypted copy is written to storage.
                            Bitmap bitmap = BitmapFactory.decodeStream(cis);
                            fileContentObj = ImageHelper.getRoundedCornerBitmap(bitmap, 10);
                        } else {
                            // Other types are read fully into memory. Base64.DEFAULT breaks the
                            // output into lines of 76 characters.
                            fileContentObj = android.util.Base64.encodeToString(IOUtils.toByteArray(cis), android.util.Base64.DEFAULT);
                        }
                        zis.close();
                        fis.close();
                        return fileContentObj;
                    }
                }
                zis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an AES/CBC/PKCS5Padding decryptor from a Base64-encoded key and a fixed IV taken from
     * the literal's bytes. The key must decode to 16, 24 or 32 bytes; otherwise init throws, the
     * trace is printed and null is returned.
     */
    private static Cipher getCipher(String key) {
        try {
            byte[] rawKey = Base64Utils.decode(key);
            byte[] rawIv = "((!!@@##%%??&&))".getBytes();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(rawKey, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(rawIv);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
